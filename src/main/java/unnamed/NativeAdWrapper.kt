/*
 * Loads one native ad for the given holder through the Google Mobile Ads AdLoader and records
 * every stage of its life. load marks the holder as loading and caches an entry under its
 * cacheKey. loadAd then attaches a listener whose callbacks update the holder's flags, the cache,
 * AdEventTracker, the AppManager reports and the AdSwitchChecker counters. The cache entry is
 * removed on failure, open and close, and replaced with a fresh one when the load succeeds. A
 * paid-event listener stores the revenue on the holder and, when the holder is ready, reports it.
 */
package unnamed

import android.content.Context
import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import com.facebook.appevents.AppEventsLogger
import com.alneno.lib4main.BaseApplication
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAdOptions
import unnamed.AdPlacement.AdType
import java.math.BigDecimal
import java.util.Currency
import java.util.Date

/**
 * 原生广告的加载与事件上报.
 */
class NativeAdWrapper {
    val TAG = "ADS_N"
    private val nativeAd: NativeAdHolder

    /**
     * All load state lives in this holder, which the caller shares, and every callback below reads
     * and changes this same instance.
     */
    constructor(myNativeAd: NativeAdHolder) {
        this.nativeAd = myNativeAd
    }

    /**
     * Sets the listener and options on the builder, starts the load and only then reports the
     * request; the outcome arrives later through the callbacks.
     */
    fun loadAd(builder: AdLoader.Builder) {
        val venc: VideoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()
        val nativeAdOptions: NativeAdOptions =
            NativeAdOptions.Builder().setVideoOptions(venc).build()
        val request = AdRequest.Builder().build()
        builder.withAdListener(object : AdListener() {
            // Kept per listener, so per loadAd call: repeated clicks on the same ad add to
            // AdSwitchChecker once, while each click is still tracked as CLICK.
            var clicked: Boolean = false
            override fun onAdFailedToLoad(error: LoadAdError) {
                AppManager.getInstance().reportFailure(
                    nativeAd.adId,
                    java.lang.String.valueOf(nativeAd.adPlacement.index),
                    "code:" + error.code + " message:" + error.message,
                    nativeAd.isReady
                )
                // Drops the entry that load cached in advance, so the cache does not keep a holder
                // whose load failed.
                nativeAd.isLoading = false
                AdCacheManager.remove(nativeAd.cacheKey)
                AdEventTracker.track(
                    AdEvent.Type.FAILED,
                    nativeAd.adPlacement,
                    nativeAd.cacheKey,
                    AdType.NATIVE
                )
                LogUtils.dTag(
                    TAG,
                    "广告加载失败--" + nativeAd.adPlacement + "-->code:" + error.code + " message:" + error.message
                )
            }

            override fun onAdClosed() {
                super.onAdClosed()
                AdCacheManager.remove(nativeAd.cacheKey)
                AdEventTracker.track(
                    AdEvent.Type.CLOSE,
                    nativeAd.adPlacement,
                    nativeAd.cacheKey,
                    AdType.NATIVE
                )
            }

            override fun onAdOpened() {
                super.onAdOpened()
                LogUtils.dTag(
                    TAG, "广告已经展示--" + nativeAd.adPlacement + "-->" + nativeAd.adId
                )
                //展示的第一时间,需要将 缓存清空
                AdCacheManager.remove(nativeAd.cacheKey)
                AdEventTracker.track(
                    AdEvent.Type.SHOWED,
                    nativeAd.adPlacement,
                    nativeAd.cacheKey,
                    AdType.NATIVE
                )
                // The holder is flagged as shown only after its cache entry is gone; both counters
                // are then updated for the placement.
                nativeAd.isShowed = true
                AdSwitchChecker.recordShow(nativeAd.adPlacement, 1)
                AdSwitchChecker.recordAdShown(nativeAd.adPlacement)
            }

            override fun onAdClicked() {
                super.onAdClicked()
                //点击次数只计算一次
                if (!clicked)
                    AdSwitchChecker.recordClick(nativeAd.adPlacement, 1)
                clicked = true
                AdEventTracker.track(
                    AdEvent.Type.CLICK,
                    nativeAd.adPlacement,
                    nativeAd.cacheKey,
                    AdType.NATIVE
                )
                LogUtils.dTag(
                    TAG,
                    "广告已经点击--" + nativeAd.adPlacement + "-->" + nativeAd.adId
                )
            }
        }).forNativeAd {
            // Success overwrites the pending entry from load with a new one stamped with the load
            // time, now that the holder carries the ad.
            nativeAd.isLoading = false
            nativeAd.isLoaded = true
            nativeAd.ad = it
            val entry = AdCacheManager.createEntry(nativeAd, Date().time)
            AdCacheManager.put(nativeAd.cacheKey, entry)
            AppManager.getInstance().reportLoaded(
                nativeAd.adId,
                java.lang.String.valueOf(nativeAd.adPlacement.index),
                nativeAd.isReady
            )
            AdEventTracker.track(
                AdEvent.Type.LOADED,
                nativeAd.adPlacement,
                nativeAd.cacheKey,
                AdType.NATIVE
            )
            LogUtils.dTag(
                TAG,
                "广告已经加载成功--" + nativeAd.adPlacement + "-->" + nativeAd.adId
            )

            // Revenue values are stored on the holder before the ready check, so they are kept
            // even when nothing is reported.
            it.setOnPaidEventListener { adValue: AdValue ->
                nativeAd.currencyCode = adValue.currencyCode
                nativeAd.precisionType = adValue.precisionType
                nativeAd.valueMicros = adValue.valueMicros

                if (nativeAd.isReady) {
                    // With an empty ip, neither the price report nor the purchase logging below
                    // takes place.
                    if (TextUtils.isEmpty(nativeAd.ip)) return@setOnPaidEventListener
                    // The price is reported only for a country code of "us", matched without
                    // regard to case.
                    if (nativeAd.countryCode.equals("us", true)) {
                        ApiClient.getInstance().reportAdPrice(
                            nativeAd.adId,
                            nativeAd.ip,
                            nativeAd.priceInfo.amount.toString(),
                            nativeAd.currencyCode,
                            nativeAd.price.toString(),
                            nativeAd.networkId.toString(),
                            nativeAd.countryName
                        )
                    }
                    // Revenue is converted from micros, e.g. 2_500_000 becomes 2.5; dividing by
                    // 10^6 always terminates, so a divide with no rounding mode does not throw.
                    val logger = AppEventsLogger.newLogger(BaseApplication.appContext)
                    //收益单位为百万分之一
                    val calValuePrice = BigDecimal(adValue.valueMicros)
                        .divide(BigDecimal.valueOf(1_000_000))
                    LogUtils.iTag(
                        TAG,
                        "广告PaidEvent--purchaseAmount--${calValuePrice}"
                    )
                    logger.logPurchase(
                        calValuePrice,
                        Currency.getInstance(adValue.currencyCode)
                    )
                }
            }
        }
            .withNativeAdOptions(nativeAdOptions)
        // The builder is built only after the listener, ad handler and options are all set on it.
        val adLoader = builder.build()
        adLoader.loadAd(request)
        AppManager.getInstance().reportRequest(
            nativeAd.adId,
            java.lang.String.valueOf(nativeAd.adPlacement.index),
            nativeAd.isReady
        )
    }

    /**
     * Marks the holder as loading and caches it before the request starts, so the cache holds the
     * holder while the load is in flight.
     */
    fun load(context: Context) {
        nativeAd.isLoading = true
        //放入缓存
        val entry = AdCacheManager.createEntry(nativeAd, Date().time)
        AdCacheManager.put(nativeAd.cacheKey, entry)
        val builder = AdLoader.Builder(context, nativeAd.adId)
        loadAd(builder)
    }
}
