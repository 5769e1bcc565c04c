package unnamed

import android.content.Context
import com.blankj.utilcode.util.OCcOOo
import unnamed.AdPlacement.AdType
import java.util.Date

class InterstitialAdLoader(
    val ad: MyInterstitialAd
) {

    val tag = "ADS_I"

    /**
     * The loading flag and a cache entry are set before the request, so the slot already counts as
     * taken while the load is in flight.
     */
    fun loadAd(context: Context) {
        ad.isLoading = true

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

                    OCcOOo.c0oC0c(tag, "广告加载 -- ${ad.adId}")

                    ad.isLoading = false
                    ad.isLoaded = true
                    ad.adObject = loadedAd

                    // Replaces the entry made before the request with one stamped at load time.
                    val entry = AdCacheManager.createEntry(ad, Date().time)
                    AdCacheManager.put(ad.cacheKey, entry)

                    AdEventTracker.track(AdEvent.Type.LOADED, ad.position, ad.cacheKey, AdType.INTERSTITIAL)
                    AppManager.getInstance().reportLoaded(ad.adId, ad.position.id.toString(), ad.isDebug)

                    // Both listeners are given the loader, so they read the same ad object that
                    // this callback updates.
                    loadedAd.setOnPaidEventListener(PaidEventListener(this@InterstitialAdLoader))
                    loadedAd.setFullScreenContentCallback(InterstitialFullScreenCallback(this@InterstitialAdLoader))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    OCcOOo.c0oC0c(tag, "广告错误 -- ${ad.adId} ${error.message}")
                    val msg = error.message
                    // A frequency-limit error keeps the cache entry and sets the flag. Any other
                    // error clears the flag and removes the entry put in before the request.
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
