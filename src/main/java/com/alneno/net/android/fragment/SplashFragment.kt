/*
 * Runs the splash screen and decides when to move to the home destination R.id.jr, weighing a cold
 * or hot splash ad, the privacy result and the VPN state. onCreate sets the shared flags and
 * registers for EventBus. onActivityCreated loads the server list, then either starts a throttled
 * check or opens PrivacyActivity. onResume starts a 10-second countdown whose ticks repeat that
 * check. Each check either shows an ad or posts msgNavigate to the handler, which performs the
 * navigation, and the ad callbacks feed back into it. The companion flags are static, so their
 * values carry over between fragment instances in one process.
 */
package com.alneno.net.android.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import androidx.fragment.app.viewModels
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.blankj.utilcode.util.LogUtils
import com.alneno.lib4main.bean.MessageEvent
import com.alneno.net.android.MyApplication
import com.alneno.net.android.R
import com.alneno.net.android.activity.PrivacyActivity
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AdManager
import unnamed.AdPlacement
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdPosition.INNER_HOME_SPLASH
import unnamed.AdPlacement.AdPosition.INNER_HOME_SPLASH_HOT
import unnamed.AdPlacement.AdType
import unnamed.AdSwitchChecker
import unnamed.BaseAdFragment
import org.greenrobot.eventbus.EventBus
import unnamed.NodeListViewModel
import unnamed.NodeListViewModel.ResultListener
import unnamed.NodeListViewModel.ResultListener.ResultCode
import unnamed.PeersInfoStore
import unnamed.SplashBinding
import unnamed.VpnState

class SplashFragment : BaseAdFragment() {
    companion object {
        /**
         * This is set to true only in onAdShowed and never reset in this class; once true, it
         * stops the timer, onAdLoaded and event-driven retries for later instances too.
         */
        var adShown = false
        /**
         * When true, the countdown's onFinish forces a navigation; onCreate sets it.
         */
        var canShowAd = false
        /**
         * The handler navigates only while this is true; setSplashShowing writes it.
         */
        var navigateEnabled = false

        fun setSplashShowing(showing: Boolean) {
            navigateEnabled = showing
        }

        fun setSplashAdShowing(showing: Boolean) {
            MyApplication.isAdShowing = showing
        }
    }

    private var binding: SplashBinding? = null
    private lateinit var navController: NavController
    /**
     * It starts at 0, so the first navigateWithThrottle call always passes, since the current time
     * is far above 1000 ms.
     */
    private var lastNavigateTime: Long = 0
    private val adManager = AdManager.getInstance()
    private val viewModel: NodeListViewModel by viewModels()

    /**
     * The countdown runs for 10 s with 1 s ticks, and each tick re-runs the check until an ad has
     * shown. Its callbacks use handler and msgNavigate, which are declared later, but they fire
     * only after start() in onResume, so those fields are set by then.
     */
    private val countDownTimer: CountDownTimer = object : CountDownTimer(
        10000L,
        1000L
    ) {
        override fun onTick(l: Long) {
            // Each tick can post another delayed navigation; the handler collapses these when it
            // handles the first one.
            if (AdManager.getInstance().shouldShowToday(false)) {
                if (!adShown) {
                    checkAndNavigate()
                }
            }
        }

        override fun onFinish() {
            // When the timer expires, navigation is sent without checking ads again.
            if (canShowAd) {
                handler.sendEmptyMessage(msgNavigate)
            }
        }
    }

    init {
        PeersInfoStore.isPrivacyAccepted()
    }

    /**
     * This is the only message code the handler acts on.
     */
    private val msgNavigate = 32

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == msgNavigate) {
                // Handling one navigation clears every other queued one, so several 2 s posts from
                // ticks lead to a single navigate.
                removeCallbacksAndMessages(null)
                // 隐私协议还没同意时，就不跳转
                if (PeersInfoStore.isPrivacyAccepted()) {
                    return
                }
                val bundle = Bundle()
                // Any exception from navigate, including an unset lateinit navController, is
                // swallowed, so the message is simply dropped.
                try {
                    if (navigateEnabled) {
                        LogUtils.dTag("ADS_F_SPLASH", "跳首页")
                        val builder = NavOptions.Builder()
                        val navOptions = builder.setLaunchSingleTop(false).build()
                        navController.navigate(R.id.jr, bundle, navOptions)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * For example, if the cold switch is off, the hot switch is on, the VPN is CONNECTED and the
     * app is in the foreground, the hot ad is shown; the same case in the background navigates at
     * once.
     */
    fun checkAndNavigate() {
        // 如果热启动和冷启动都是关闭状态，跳转下一页
        if (!AdSwitchChecker.isEnabled(INNER_HOME_SPLASH) && !AdSwitchChecker.isEnabled(INNER_HOME_SPLASH_HOT)) {
            handler.sendEmptyMessageDelayed(msgNavigate, 2000)
            return
        }
        // 只开启热启动的状态下，判断vpn的状态
        if (!AdSwitchChecker.isEnabled(INNER_HOME_SPLASH) && MyApplication.vpnStatus != VpnState.ConnectionState.CONNECTED) {
            handler.sendEmptyMessageDelayed(msgNavigate, 2000)
            return
        }

        if (MyApplication.isForeground) {
            if (AdSwitchChecker.isEnabled(INNER_HOME_SPLASH_HOT)) {
                val activity = getActivity()
                // With no activity attached, nothing is posted; the next timer tick retries.
                if (activity != null) {
                    adManager.showAd(INNER_HOME_SPLASH_HOT, activity)
                }
            } else {
                handler.sendEmptyMessage(msgNavigate)
            }
        } else {
            if (AdSwitchChecker.isEnabled(INNER_HOME_SPLASH)) {
                val activity = getActivity()
                if (activity != null) {
                    adManager.showAd(INNER_HOME_SPLASH, activity)
                }
            } else {
                handler.sendEmptyMessage(msgNavigate)
            }
        }
    }

    override fun onAdShowed(
        adCachePosition: AdCachePosition,
        position: AdPlacement.AdPosition,
        type: AdType
    ) {
        super.onAdShowed(adCachePosition, position, type)
        LogUtils.dTag("ADS_LOAD_", "-----show----$adCachePosition")
        adShown = true
        if (getContext() != null) {
            // This local handler shadows the field only inside this block; the interstitial
            // preload runs 2.5 s later on the main looper.
            val handler = Handler(Looper.getMainLooper())
            // 在主线程中执行任务
            handler.postDelayed(Runnable {
                adManager.loadAd(AdType.INTERSTITIAL)
            }, 2500)
        }
        // Here the field handler is used, and the navigate message is sent at once instead of
        // waiting for the ad to close.
        handler.removeCallbacksAndMessages(null)
        handler.sendEmptyMessage(msgNavigate)
    }

    override fun onAdLoaded(
        adCachePosition: AdCachePosition,
        position: AdPlacement.AdPosition,
        type: AdType
    ) {
        super.onAdLoaded(adCachePosition, position, type)
        LogUtils.dTag("ADS_LOAD_", "-----loaded----$adCachePosition")
        // A freshly loaded ad replaces any pending delayed navigation with a new check, which can
        // now show that ad.
        if (!MyApplication.isTimerRunning && !adShown) {
            handler.removeCallbacksAndMessages(null)
            navigateWithThrottle()
        }
    }

    /**
     * Calls less than 1000 ms after the last accepted one are dropped; for example, with an accept
     * at t=5000, a call at 5800 returns and a call at 6000 proceeds.
     */
    fun navigateWithThrottle() {
        val now = System.currentTimeMillis()
        if (now - lastNavigateTime < 1000L) return
        lastNavigateTime = now
        checkAndNavigate()
    }

    override fun onAdClosed(
        adCachePosition: AdCachePosition,
        position: AdPlacement.AdPosition,
        type: AdType
    ) {
        // Only logging happens here, since navigation was already requested in onAdShowed.
        super.onAdClosed(adCachePosition, position, type)
        LogUtils.dTag("ADS_LOAD_", "-----close----$adCachePosition")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This must be assigned before any msgNavigate is handled, or navigate fails inside the
        // handler's catch.
        navController = findNavController()
        viewModel.startMonitoring()
        viewModel.stopMonitoring()
        viewModel.loadServerList(object : ResultListener {
            override fun onResult(statue: ResultCode) {
                when (statue) {
                    ResultCode.SUCCESS -> {
                        // Success is broadcast to EventBus subscribers tagged with this class.
                        EventBus.getDefault().post(MessageEvent(true, SplashFragment::class.java))
                    }
                    ResultCode.ERROR -> {
                        // A server-list error cancels every pending navigation on the handler.
                        handler.removeCallbacksAndMessages(null)
                    }

                    else -> {}
                }
            }

        })
        if (!PeersInfoStore.isPrivacyAccepted()) {
            navigateWithThrottle()
        } else {
            // 跳转到隐私协议页面
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.postDelayed({ // 延迟1秒可以自行调整时间
                val context = getContext()
                if (context != null) {
                    startActivity(Intent(context, PrivacyActivity::class.java))
                }
            }, 1000)
        }
        val ct = getContext()
        if (ct != null) {
            val animation = AnimationUtils.loadAnimation(ct, R.anim.a6)
            animation.setInterpolator(LinearInterpolator())
            // The binding was set in onCreateView, which runs before this callback.
            binding?.splashImage?.startAnimation(animation)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyApplication.isAdShowing = true
        // The guard avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // The MMKV store "vpn_settings" records "ad_can_show" as true before the static flags are
        // set.
        val mmkv = MMKV.mmkvWithID("vpn_settings")
        mmkv.encode("ad_can_show", true)
        canShowAd = true
        navigateEnabled = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = SplashBinding.inflate(inflater, container, false)
        return binding?.getRoot()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling the timer stops ticks from calling checkAndNavigate after the view is gone.
        countDownTimer.cancel()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(messageEvent: MessageEvent) {
        // This restarts the full 10 s countdown, and retries at once if no ad has shown yet.
        if (messageEvent.getBooleanMessage(PrivacyActivity::class.java)) {
            if (getContext() != null) {
                countDownTimer.cancel()
                countDownTimer.start()
                if (!adShown) {
                    navigateWithThrottle()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Cancelling first makes each resume restart the countdown from the full 10 s.
        countDownTimer.cancel()
        // 启动倒计时
        countDownTimer.start()
    }

    override fun loadAds() {
        super.loadAds()
        // After the base class's loading, interstitial and native ads are also requested for later
        // placements.
        adManager.loadAd(AdType.INTERSTITIAL)
        adManager.loadAd(AdType.NATIVE)
    }
}
