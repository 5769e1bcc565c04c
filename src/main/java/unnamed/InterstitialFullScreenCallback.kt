/*
 * Reacts to full-screen events of a loaded interstitial by updating its cache entry and reporting
 * clicks, shows and closes for the loader's ad position.
 */
package unnamed

import com.blankj.utilcode.util.LogUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialFullScreenCallback(
    private val loader: InterstitialAdLoader
) : FullScreenContentCallback() {

    // Ensures the first click is counted only once.
    private var clickRecorded = false

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        super.onAdFailedToShowFullScreenContent(error)
    }

    /**
     * Only the first click reaches AdSwitchChecker; repeat calls just leave the flag set.
     */
    override fun onAdClicked() {
        super.onAdClicked()
        if (!clickRecorded) {
            AdSwitchChecker.recordClick(loader.ad.position, 1)
        }
        clickRecorded = true
    }

    override fun onAdImpression() {
        super.onAdImpression()
    }

    override fun onAdShowedFullScreenContent() {
        super.onAdShowedFullScreenContent()
        LogUtils.dTag(loader.tag, "广告展示 -- ${loader.ad.adId}")
        // Removing the shown ad from the cache lets the next load() for this key request a fresh
        // ad instead of returning early.
        AdCacheManager.remove(loader.ad.cacheKey)
        loader.ad.isShown = true
        AdEventTracker.track(AdEvent.Type.SHOWED, loader.ad.position, loader.ad.cacheKey, AdPlacement.AdType.INTERSTITIAL)
        // Shows are recorded on every call, while clicks are recorded only once per callback.
        AdSwitchChecker.recordShow(loader.ad.position, 1)
        AdSwitchChecker.recordAdShown(loader.ad.position)
    }

    override fun onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent()
        LogUtils.dTag(loader.tag, "onAdDismissedFullScreenContent")
        // Closing only tracks the event; the cache entry was already removed when the ad was
        // shown.
        AdEventTracker.track(AdEvent.Type.CLOSE, loader.ad.position, loader.ad.cacheKey, AdPlacement.AdType.INTERSTITIAL)
    }
}
