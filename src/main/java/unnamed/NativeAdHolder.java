package unnamed;

import com.google.android.gms.ads.nativead.NativeAd;

import java.math.BigDecimal;

/**
 * One native ad slot: the request (unit id, placement, cache), its load/show state, the loaded ad and
 * the revenue of its paid event. The field {@code isReady} is the loaders' report flag (true when loaded
 * while the VPN is connected, like MyInterstitialAd.isDebug); the method {@link #isReady()} tells
 * whether the ad can be shown. {@code ip}, {@code countryCode} and {@code countryName} are the connected
 * node's server IP, country code and name.
 */
public class NativeAdHolder {
    public final String adId;
    public AdPlacement.AdPosition adPlacement;
    public final AdPlacement.AdCachePosition cacheKey;
    public final boolean isReady;
    public final String ip;
    public final String countryCode;
    public final String countryName;
    /** Template style of this slot; null = the screen's default. */
    public Integer styleType;

    public boolean isLoading;
    public boolean isLoaded;
    public boolean isShowed;
    public NativeAd ad;

    public String currencyCode = "";
    public int precisionType;
    public long valueMicros;

    private long createdAt = System.currentTimeMillis();

    public NativeAdHolder(String adId, AdPlacement.AdPosition adPlacement, AdPlacement.AdCachePosition cacheKey,
                          boolean isReady, String ip, String countryCode, String countryName) {
        this.adId = adId;
        this.adPlacement = adPlacement;
        this.cacheKey = cacheKey;
        this.isReady = isReady;
        this.ip = ip;
        this.countryCode = countryCode;
        this.countryName = countryName;
    }

    void setCreatedAt(long time) {
        createdAt = time;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - createdAt > AdCacheManager.EXPIRE_MILLIS;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isShown() {
        return isShowed;
    }

    /** Loaded, not shown yet and not expired. */
    public boolean isReady() {
        return isLoaded && !isShowed && ad != null && !isExpired();
    }

    public NativeAd getAd() {
        return ad;
    }

    public Integer getStyleType() {
        return styleType;
    }

    /** The ad is put on screen at {@code position}; its show and click are counted there. */
    public void markShown(AdPlacement.AdPosition position) {
        adPlacement = position;
        isShowed = true;
    }

    /** Revenue of the last paid event in currency units (valueMicros / 1 000 000). */
    public PriceInfo getPriceInfo() {
        return new PriceInfo(BigDecimal.valueOf(valueMicros, 6));
    }

    /** Revenue of the last paid event in micros. */
    public long getPrice() {
        return valueMicros;
    }

    /** The ad network that served the ad. */
    public String getNetworkId() {
        return AdPlacement.Source.ADMOB.name();
    }

    public static class PriceInfo {
        public final BigDecimal amount;

        PriceInfo(BigDecimal amount) {
            this.amount = amount;
        }
    }
}
