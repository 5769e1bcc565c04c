package unnamed

import com.alneno.net.android.admob.AdsApplication
import java.util.Date
import unnamed.AdPlacement.AdCachePosition

/** The in-memory ad cache: one entry per cache position, kept in AdsApplication.adCache. */
object AdCacheManager {

    /** Ads are not shown later than this after they loaded. */
    const val EXPIRE_MILLIS = 60 * 60 * 1000L

    fun contains(position: AdCachePosition): Boolean = AdsApplication.adCache.containsKey(position)

    fun get(position: AdCachePosition): AdCacheEntry? = AdsApplication.adCache[position]

    fun put(position: AdCachePosition, entry: AdCacheEntry) {
        AdsApplication.adCache[position] = entry
    }

    fun remove(position: AdCachePosition) {
        AdsApplication.adCache.remove(position)
    }

    fun clear() {
        AdsApplication.adCache.clear()
    }

    /** An entry for an interstitial, stamped with [time] (its expiry counts from then). */
    fun createEntry(ad: MyInterstitialAd, time: Long): AdCacheEntry {
        ad.loadedAt = Date(time)
        return AdCacheEntry(ad, null)
    }

    /** An entry for a native ad, stamped with [time] (its expiry counts from then). */
    fun createEntry(ad: NativeAdHolder, time: Long): AdCacheEntry {
        ad.setCreatedAt(time)
        return AdCacheEntry(null, ad)
    }

    /** One cached ad: either the interstitial or the native slot is set. */
    class AdCacheEntry(
        @JvmField val interstitial: MyInterstitialAd?,
        @JvmField val nativeAd: NativeAdHolder?,
    )
}
