/*
 * Requests interstitial ads from the Mobile Ads SDK and keeps the AdCacheManager entry for each
 * cache key in step with the request. load() returns early when a live entry already covers the
 * key; otherwise it builds a MyInterstitialAd and calls loadAd. loadAd stores a loading entry
 * before the network request, and the callback later replaces or removes that entry. The
 * MyInterstitialAd flags are the shared state: load() reads them, and the loader hands itself to
 * PaidEventListener and InterstitialFullScreenCallback so both can update and report the same ad.
 */
package unnamed

import android.content.Context
import com.blankj.utilcode.util.LogUtils
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.tencent.mmkv.MMKV
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdPosition
import unnamed.AdPlacement.AdType
import java.util.Date

class InterstitialAdLoader(
    val ad: MyInterstitialAd
) {

    val tag = "ADS_I"

    companion object {
        /**
         * Returns the companion object itself, so callers reach load through it.
         */
        fun getInstance(): Companion = this

        /**
         * Loads an interstitial for [position] into [cacheKey] with that cache's ad unit id, unless
         * the cache already holds one that is loading (or held back by a frequency limit) or ready,
         * and not expired. [connected] = loaded while the VPN is connected.
         */
        fun load(context: Context, position: AdPosition, cacheKey: AdCachePosition, type: AdType, connected: Boolean) {
            // Example: an unexpired entry that is still loading, held back after a frequency
            // error, or ready makes this return; an expired entry, or one in none of those states,
            // is replaced by a new request.
            val cached = AdCacheManager.get(cacheKey)?.interstitial
            if (cached != null && !cached.isExpired() && (cached.isLoading || cached.isFrequencyLimited || cached.isReady())) {
                return
            }
            // Server ip and node name of the current connection are copied into the ad when the
            // load starts.
            val node = MMKV.mmkvWithID("connection_data")
            val ad = MyInterstitialAd(
                cacheKey.adUnitId(), cacheKey, position, connected,
                node.decodeString("serverIp"), node.decodeString("nodeName"),
            )
            InterstitialAdLoader(ad).loadAd(context)
        }
    }

    fun loadAd(context: Context) {
        ad.isLoading = true

        // The loading entry goes into the cache before the request, so any load() call for the
        // same key in the meantime sees isLoading and returns.
        val loading = AdCacheManager.createEntry(ad, Date().time)
        AdCacheManager.put(ad.cacheKey, loading)

        val adRequest = AdRequest.Builder().build()

        AppManager.getInstance().reportRequest(ad.adId, ad.position.id.toString(), ad.isDebug)

        InterstitialAd.load(
            context,
            ad.adId,
            adRequest,
            object : InterstitialAdLoadCallback() {

                override fun onAdLoaded(loadedAd: InterstitialAd) {
                    super.onAdLoaded(loadedAd)

                    LogUtils.dTag(tag, "广告加载 -- ${ad.adId}")

                    ad.isLoading = false
                    ad.isLoaded = true
                    ad.adObject = loadedAd

                    // The loading entry is replaced by a fresh one created with the current time
                    // and the now-loaded ad.
                    val entry = AdCacheManager.createEntry(ad, Date().time)
                    AdCacheManager.put(ad.cacheKey, entry)

                    AdEventTracker.track(AdEvent.Type.LOADED, ad.position, ad.cacheKey, AdType.INTERSTITIAL)
                    AppManager.getInstance().reportLoaded(ad.adId, ad.position.id.toString(), ad.isDebug)

                    // Both listeners receive this loader so they can read and update the same ad.
                    loadedAd.setOnPaidEventListener(PaidEventListener(this@InterstitialAdLoader))
                    loadedAd.setFullScreenContentCallback(InterstitialFullScreenCallback(this@InterstitialAdLoader))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    LogUtils.dTag(tag, "广告错误 -- ${ad.adId} ${error.message}")
                    val msg = error.message
                    ad.isLoading = false
                    // A frequency-limit error keeps the cache entry, so load() keeps skipping this
                    // key until the entry expires; any other error drops the entry so the next
                    // load() starts a new request.
                    if (msg.contains("Frequency", ignoreCase = true)) {
                        ad.isFrequencyLimited = true
                    } else {
                        ad.isFrequencyLimited = false
                        AdCacheManager.remove(ad.cacheKey)
                    }

                    AdEventTracker.track(AdEvent.Type.FAILED, ad.position, ad.cacheKey, AdType.INTERSTITIAL)
                    AppManager.getInstance().reportFailure(
                        ad.adId,
                        ad.position.id.toString(),
                        "code:${error.code} message:${error.message}",
                        ad.isDebug
                    )
                }
            })
    }
}
