/*
 * Coordinates loading and showing of native and interstitial ads through one shared instance.
 * loadAd posts work to the main thread, and the loaders pick the C or DC cache slot from the VPN
 * state and fill AdCacheManager. showAd reads that cache and drops expired interstitials. It
 * prefers the C slot, falls back to the DC slot only when not connected, then hands the entry to
 * tryShowAd, which posts the actual show. When nothing is shown, the caller's onFailed runs and a
 * new interstitial load starts with the context kept from the last loadAd.
 */
package unnamed

import android.app.Activity
import android.content.Context
import com.blankj.utilcode.util.LogUtils
import com.alneno.net.android.MyApplication
import com.alneno.net.android.fragment.HomeFragment
import unnamed.AdCacheManager.AdCacheEntry
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdPosition
import unnamed.AdPlacement.AdType

class AdManager {
    companion object {
        /**
         * Volatile so an instance published inside the synchronized block is seen by threads that
         * read it outside the lock.
         */
        @Volatile
        private var instance: AdManager? = null

        fun getInstance(): AdManager {
            // Double-checked locking: the second null check inside the lock stops two threads that
            // both saw null from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: AdManager().also { instance = it }
            }
        }
    }

    /**
     * Context kept from the latest loadAd call and reused by showAd for reloads; while it is null
     * those reloads load nothing, because loadAd skips a null context.
     */
    private var appContext: Context? = null
    // The activity on screen, held from its onCreate to its onDestroy.
    private var currentActivity: Activity? = null
    private val nativeLoader = NativeAdLoader.getInstance()
    private val interstitialLoader = InterstitialAdLoader.getInstance()

    /**
     * With isConnected true only the NATIVE4C slot counts; otherwise a ready ad in either slot
     * does. Example: isConnected false, NATIVE4DC ready and NATIVE4C empty gives true; the same
     * cache with isConnected true gives false.
     */
    fun hasNativeAd(isConnected: Boolean = true): Boolean {
        val dc = AdCachePosition.NATIVE4DC
        val c = AdPlacement.AdCachePosition.NATIVE4C
        val cHasAd =
                AdCacheManager.contains(dc) && (AdCacheManager.get(dc)?.nativeAd?.isReady()
                        ?: false)
        val connectedHasAd =
                AdCacheManager.contains(c) && (AdCacheManager.get(c)?.nativeAd?.isReady() ?: false)
        return if (isConnected) connectedHasAd else (cHasAd || connectedHasAd)
    }

    /**
     * Shows a cached interstitial for position, or reports failure and starts a reload. The C slot
     * wins whenever it is ready, whatever connected says; the DC slot is tried only when connected
     * is false. Example: both slots ready and connected false shows the C entry; only DC ready and
     * connected true falls through to failure.
     */
    fun showAd(
            position: AdPosition,
            activity: Activity,
            connected: Boolean = false,
            callback: AdCallback? = null,
    ) {
        // A disabled position returns before any cache cleanup, callback or reload.
        if (!position.isEnabled()) {
            return
        }
        //---------------------------------------------------
        // 找到C网插页和DC网插页，判断已经缓存的对象过期没
        // 如果过期了，移除
        val dc = AdPlacement.AdCachePosition.INTERSTITIAL4DC
        val hasCacheDCEntryButExpired = AdCacheManager.get(dc)?.interstitial?.isExpired() ?: false

        val connectedLayer = AdPlacement.AdCachePosition.INTERSTITIAL4C
        val hasCachedEntryButExpired = AdCacheManager.get(connectedLayer)?.interstitial?.isExpired() ?: false
        if (hasCachedEntryButExpired) {
            AdCacheManager.remove(connectedLayer)
        }
        if (hasCacheDCEntryButExpired) {
            AdCacheManager.remove(dc)
        }
        //---------------------------------------------------
        val hasIntersti4DC =
                AdCacheManager.contains(dc) && AdCacheManager.get(dc)?.interstitial?.isReady() ?: false
        val hasIntersti4C =
                AdCacheManager.contains(connectedLayer) && AdCacheManager.get(connectedLayer)?.interstitial?.isReady() ?: false
        if (hasIntersti4C) {
            val connectedEntry = AdCacheManager.get(connectedLayer)
            val showed = tryShowAd(position, activity, connectedEntry, callback)
            if (showed) {
                HomeFragment.adState.setAdShowing(true)
                // isAdShowing becomes true only when the position is INNER_CONNECTED; any other
                // position sets it false even though the ad was shown.
                MyApplication.isAdShowing = position == AdPosition.INNER_CONNECTED // 标记插页正在播放广告
            } else {
                callback?.onFailed()
                loadAd(AdType.INTERSTITIAL, position, appContext)
                HomeFragment.adState.setAdShowing(false)
                MyApplication.isAdShowing = false
            }
            return
        }
        if (hasIntersti4DC && !connected) {
            val dcEntry = AdCacheManager.get(dc)
            val showed = tryShowAd(position, activity, dcEntry, callback)
            // On success this branch updates only the home fragment state and leaves
            // MyApplication.isAdShowing as it was.
            if (showed) {
                HomeFragment.adState.setAdShowing(true)
            } else {
                callback?.onFailed()

                loadAd(AdType.INTERSTITIAL, position, appContext)
                HomeFragment.adState.setAdShowing(false)
                MyApplication.isAdShowing = false
            }
            return
        }
        // No usable entry: both showing flags are cleared, failure is reported and a fresh
        // interstitial load is queued.
        HomeFragment.adState.setAdShowing(false)
        MyApplication.isAdShowing = false
        callback?.onFailed()
        loadAd(AdType.INTERSTITIAL, position, appContext)
    }

    /**
     * 判断是否能显示插页广告
     */
    fun shouldShowToday(connected: Boolean = true): Boolean {
        // Readiness flags are read before expired entries are removed, so the result reflects the
        // cache as it stood on entry; with connected true only the C slot counts.
        val dc = AdCachePosition.INTERSTITIAL4DC
        val hasDCEntry = AdCacheManager.contains(dc) && AdCacheManager.get(dc)?.interstitial?.isReady() ?: false

        val c = AdCachePosition.INTERSTITIAL4C
        val hasCEntry = AdCacheManager.contains(c) && AdCacheManager.get(c)?.interstitial?.isReady() ?: false

        val hasCachedEntryButExpired = AdCacheManager.get(dc)?.interstitial?.isExpired() ?: false
        val connectedHasCachedEntryButExpired = AdCacheManager.get(c)?.interstitial?.isExpired() ?: false
        if (connectedHasCachedEntryButExpired) {
            AdCacheManager.remove(c)
        }
        if (hasCachedEntryButExpired) {
            AdCacheManager.remove(dc)
        }
        if (connected) {
            return hasCEntry
        } else {
            return hasDCEntry || hasCEntry
        }

    }

    /**
     * 加载广告
     */
    fun loadAd(adType: AdType, position: AdPosition? = AdPosition.NULL, context: Context? = MyApplication.applicationContext) {
        // Loading goes ahead only while MyApplication.isNetworkReady is false; otherwise neither
        // appContext nor any loader is touched.
        if (MyApplication.isNetworkReady) {
             return
        }
        // Stored before the type check so later reloads from showAd reuse this context, even when
        // it is null.
        appContext = context
        when (adType) {
            // A null context loads nothing. Loading is posted through MainThreadRunner.post.
            AdType.NATIVE -> context?.let {
                MainThreadRunner.post { loadNativeAd(context, position) }
            }

            AdType.INTERSTITIAL -> context?.let {
                MainThreadRunner.post { loadInterstitial(context, position) }
            }

            else -> {}
        }
    }

    /**
     * Locks on the AdManager instance, shared with loadNativeAd, so these two methods never run
     * their loader calls at the same time.
     */
    @Synchronized
    fun loadInterstitial(context: Context, position: AdPosition?) {
        try {
            // The VPN state picks the slot: CONNECTED fills INTERSTITIAL4C with the flag true, and
            // any other state fills INTERSTITIAL4DC with false. A null position is sent as
            // AdPosition.NULL.
            if (MyApplication.vpnStatus == VpnState.ConnectionState.CONNECTED) {
                position?.let { p ->
                    interstitialLoader.load(
                        context,
                        p,
                        AdCachePosition.INTERSTITIAL4C,
                        AdType.INTERSTITIAL,
                        true,
                    )
                }
                    ?: run {
                        interstitialLoader.load(
                            context,
                            AdPosition.NULL,
                            AdCachePosition.INTERSTITIAL4C,
                            AdType.INTERSTITIAL,
                            true,
                        )
                    }
            } else {
                position?.let { p ->
                    interstitialLoader.load(
                        context,
                        p,
                        AdCachePosition.INTERSTITIAL4DC,
                        AdType.INTERSTITIAL,
                        false,
                    )
                }
                    ?: run {
                        interstitialLoader.load(
                            context,
                            AdPosition.NULL,
                            AdCachePosition.INTERSTITIAL4DC,
                            AdType.INTERSTITIAL,
                            false,
                        )
                    }
            }
        } catch (e: Exception) {
        }
    }

    @Synchronized
    fun loadNativeAd(context: Context, position: AdPosition?) {
        // Same slot choice as loadInterstitial, for NATIVE4C and NATIVE4DC; unlike there, loader
        // exceptions are not caught in this method.
        if (MyApplication.vpnStatus == VpnState.ConnectionState.CONNECTED) {
            position?.let { p ->
                nativeLoader.load(
                    context,
                    p,
                    AdCachePosition.NATIVE4C,
                    AdType.NATIVE,
                    true,
                )
            }
                ?: run {
                    nativeLoader.load(
                        context,
                        AdPosition.NULL,
                        AdCachePosition.NATIVE4C,
                        AdType.NATIVE,
                        true,
                    )
                }
        } else {
            position?.let { p ->
                nativeLoader.load(
                    context,
                    p,
                    AdCachePosition.NATIVE4DC,
                    AdType.NATIVE,
                    false,
                )
            }
                ?: run {
                    nativeLoader.load(
                        context,
                        AdPosition.NULL,
                        AdCachePosition.NATIVE4DC,
                        AdType.NATIVE,
                        false,
                    )
                }
        }
    }

    /**
     * Returns true once a shower is obtained and the show is posted. The show itself runs later on
     * the main thread, so true does not mean the ad has appeared yet. onShown fires before
     * posting, and both dispatch paths mark the entry used for position and then show it.
     */
    fun tryShowAd(
            position: AdPosition,
            activity: Activity,
            entry: AdCacheEntry?,
            adCallback: AdCallback?,
    ): Boolean {
        LogUtils.dTag("ADS_S_", "准备展示")
        // A null entry and an entry without an interstitial both end here.
        if (entry?.interstitial == null) {
            LogUtils.dTag("ADS_S_", "没有广告")
            return false
        }
        LogUtils.dTag("ADS_S_", "进入插页流程")
        var ad = entry?.interstitial?.getShower()
        if (ad == null) {
            return false
        }
        adCallback?.onShown()
        // 判断处理展示
        if (adCallback == null) {
                MainThreadRunner.post { dispatchInterstitialShow(entry, position, ad, activity) }
        } else {
                when {
                    else -> MainThreadRunner.post { dispatchNativeShow(entry, position, ad, activity) }
                }
        }
        return true
    }

    /**
     * Runs on the main thread through tryShowAd; marking happens before the show, and a null
     * shower skips only the show.
     */
    private fun dispatchInterstitialShow(
            entry: AdCacheEntry?,
            position: AdPosition,
            adShower: AdShower?,
            activity: Activity,
    ) {
        // 标记使用位置并展示广告
        entry?.interstitial?.markUsed(position)
        adShower?.show(activity)
    }

    private fun dispatchNativeShow(
            entry: AdCacheEntry?,
            position: AdPosition,
            adShower: AdShower?,
            activity: Activity,
    ) {
        // 标记使用位置并展示广告
        entry?.interstitial?.markUsed(position)
        adShower?.show(activity)
    }

    fun attach(activity: Activity) {
        currentActivity = activity
    }

    /**
     * Clears only when the given activity is the one held, so a late destroy of an old activity
     * does not drop a newer one already attached.
     */
    fun detach(activity: Activity) {
        if (currentActivity === activity) {
            currentActivity = null
        }
    }

    /**
     * Drops every cached ad and asks the screens registered for lifecycle requests to finish.
     */
    fun clear() {
        AdCacheManager.clear()
        AdLifecycleHelper.notify(LifecycleListener.State.FINISH)
    }

    /**
     * tryShowAd calls onShown before the show is posted; showAd calls onFailed whenever no ad is
     * shown.
     */
    interface AdCallback {
        fun onShown()
        fun onFailed()
    }
}
