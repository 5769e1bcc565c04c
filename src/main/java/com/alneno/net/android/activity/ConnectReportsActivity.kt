/*
 * Shows a report screen for the current VPN node and a native ad. The node's flag, name, server IP
 * and delay are read from the MMKV store "connection_data", and the load percentage is random.
 * Traffic and connection time come from the shared VpnState and are refreshed whenever a
 * "connect_time_broadcast" arrives. onCreate inflates the binding, registers the receiver, binds
 * the views, fills in the data and then tries to place a native ad. A shimmer placeholder covers
 * adContainer until an ad is placed or ads are turned off. onAdLoaded and onAdFailed retry the ad
 * until nativeAdShown is set, and finish() clears the pending-report flag and requests the
 * INNER_CONNECTED ad.
 */
package com.alneno.net.android.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.alneno.net.android.MyApplication
import com.alneno.net.android.R
import com.alneno.net.android.fragment.HomeFragment
import com.tencent.mmkv.MMKV
import java.io.IOException
import unnamed.AdCacheManager
import unnamed.AdManager
import unnamed.AdPlacement
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdType
import unnamed.AdPlacement.AdPosition
import unnamed.AdSwitchChecker
import unnamed.BorderTransformation
import unnamed.ConnectReportsBinding
import unnamed.NativeTemplateStyle
import unnamed.PlaceholderBuilder
import unnamed.PlaceholderController
import unnamed.TrafficFormatter
import unnamed.VpnState

class ConnectReportsActivity : BaseAdActivity() {

    /**
     * Kept so that onDestroy can unregister the same instance that onCreate registered.
     */
    var msgReceiver: MsgReceiver? = null
    var binding: ConnectReportsBinding? = null
    var closeButton: LinearLayout? = null
    var flagImage: ImageView? = null
    var nodeNameText: TextView? = null
    var downloadText: TextView? = null
    var downloadSpeedText: TextView? = null
    var uploadSpeedText: TextView? = null
    /**
     * Shimmer placeholder over adContainer; it is hidden once a native ad is placed or the report
     * position is disabled.
     */
    var nativeAdLoader: PlaceholderController? = null
    var nodeIcon = "NULL"
    var nodeName = "NULL"
    /**
     * Once true, the onAdLoaded and onAdFailed callbacks stop calling refreshNativeAd, so a placed
     * ad is not replaced.
     */
    var nativeAdShown = false
    /**
     * Set by onAdFailed; it lets refreshNativeAd fall back to the disconnected cache even while
     * the VPN is connected.
     */
    var adFailed = false

    companion object

    /**
     * Posted by onAdShowed; when it runs, it asks AdManager to load another ad of the same type
     * and position.
     */
    class DelayedShowTask(private val type: AdType, private val position: AdPlacement.AdPosition?) : Runnable {
        override fun run() {
            AdManager.getInstance().loadAd(type, position)
        }
    }

    /**
     * The filter registers three actions, but only "connect_time_broadcast" triggers work; the
     * other two are received and ignored.
     */
    inner class MsgReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("connect_time_broadcast" == intent.action) {
                updateTrafficText()
            }
        }
    }

    /**
     * After any ad is shown, a reload of the same type and position is scheduled 2000 ms later on
     * the main looper, using a new Handler each time.
     */
    override fun onAdShowed(adCachePosition: AdCachePosition, position: AdPosition, type: AdType) {
        super.onAdShowed(adCachePosition, position, type)
        val delayTask = DelayedShowTask(type, position)
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(delayTask, 2000L)
    }

    /**
     * The order matters: initViews needs binding.adContainer, loadConnectionData needs the views
     * found by initViews, and refreshNativeAd hides the nativeAdLoader that initViews creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each creation starts with no ad placed and no failure, so the first refresh applies the
        // connected-cache rule.
        adFailed = false
        nativeAdShown = false

        binding = ConnectReportsBinding.inflate(layoutInflater)
        setContentView(binding?.root)
        registerBroadcastReceiver()
        initViews()
        loadConnectionData()
        refreshNativeAd()
        updateTrafficText()
    }

    fun initViews() {
        closeButton = findViewById(R.id.j6)
        flagImage = findViewById(R.id.il)
        downloadText = findViewById(R.id.qu)
        downloadSpeedText = findViewById(R.id.rn)
        uploadSpeedText = findViewById(R.id.rq)
        nodeNameText = findViewById(R.id.ru)

        // 这里初始化 nativeAdLoader
        binding?.adContainer?.let {
            // Shows the R.layout.bc placeholder straight away, with a 1000 ms shimmer at angle 30.
            nativeAdLoader = PlaceholderBuilder.bind(it)
                .load(R.layout.bc)
                .duration(1000)
                .shimmer(true)
                .angle(30)
                .show()
        }

        closeButton?.setOnClickListener {
            // Goes through the overridden finish(), so closing also clears the pending report and
            // requests an ad.
            finish()
        }
    }

    fun loadFlagBitmap(icon: String): Bitmap? {
        return try {
            val stream = assets.open("flags/$icon@3x.png")
            stream.use { android.graphics.BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    fun loadFlagIntoView(imageView: ImageView, iconUrl: String?) {
        // A null icon leaves the view unchanged.
        if (iconUrl == null) return

        // 避免重复加载相同的图标
        if (imageView.tag != null && (imageView.tag as String == iconUrl)) {
            return
        }

        // The tag is set before loading, so a local icon whose asset is missing is not looked up
        // again for the same value.
        imageView.tag = iconUrl

        // Both http and https addresses match this prefix and are fetched by Glide, with the same
        // placeholder and border as local flags.
        if (iconUrl.startsWith("http")) {
            // 网络图片加载
            val glideRequest = Glide.with(this)
                .load(iconUrl)
                .placeholder(R.drawable.a_d)
                .transform(
                    BorderTransformation(
                        this,
                        8,
                        0,
                        2,
                        resources.getColor(R.color.qr),
                        15
                    )
                )
            glideRequest.into(imageView)
        } else {
            val lowerIcon = iconUrl.lowercase()
            val bitmap = loadFlagBitmap(lowerIcon)
            // If the asset is missing, nothing is loaded and the view keeps its previous drawable.
            if (bitmap != null) {
                val glideRequest = Glide.with(this)
                    .load(bitmap)
                    .placeholder(R.drawable.a_d)
                    .transform(
                        BorderTransformation(
                            this,
                            8,
                            0,
                            2,
                            resources.getColor(R.color.qr),
                            15
                        )
                    )
                glideRequest.into(imageView)
            }
        }
    }

    fun loadConnectionData() {
        val db = MMKV.mmkvWithID("connection_data")
        nodeIcon = db.decodeString("nodeIcon", "NULL") ?: "NULL".lowercase()
        // As with nodeIcon, trim() applies only to the fallback literal; the stored name is shown
        // as stored.
        nodeName = db.decodeString("nodeName", "NULL") ?: "NULL".trim()

        flagImage?.let { loadFlagIntoView(it, nodeIcon) }
        nodeNameText?.text = nodeName

        binding?.serverIpText?.text = db.decodeString("serverIp", "NULL")?.trim()
        // The stored delay string is shown with an "ms" suffix, e.g. "120" shows "120ms".
        binding?.nodeDelayText?.text = "${db.decodeString("nodeDelay")}ms"

        val random = java.util.Random()
        // nextInt(45) yields 0 to 44, so the shown load is 3% to 47%, drawn again on each creation
        // and never read from the store.
        val loadNumber = random.nextInt(45) + 3

        binding?.loadPercentText?.text = "$loadNumber%"

        // 检查广告启用
        if (!AdSwitchChecker.isEnabled(AdPosition.NATIVE_CONNECTED_REPORT)) {
            nativeAdLoader?.let {
                it.hide()
                binding?.adContainer?.visibility = android.view.View.GONE
            }
            binding?.nativeAdGroup?.visibility = android.view.View.GONE
        }
    }

    /**
     * Download and upload traffic and speed both come from the same rxDelta and txDelta values,
     * formatted two ways.
     */
    fun updateTrafficText() {
        downloadText?.text = VpnState.connectTimeDetail
        downloadSpeedText?.text = TrafficFormatter.formatSpeed(VpnState.rxDelta)
        binding?.downloadTrafficText?.text = TrafficFormatter.formatTraffic(VpnState.rxDelta)
        uploadSpeedText?.text = TrafficFormatter.formatSpeed(VpnState.txDelta)
        binding?.uploadTrafficText?.text = TrafficFormatter.formatTraffic(VpnState.txDelta)
    }

    /**
     * Tries the connected cache first, then the disconnected cache. A stale or unready entry
     * triggers a native load, and the retry comes through onAdLoaded or onAdFailed. If the
     * connected cache is empty, the VPN is connected and no load has failed, the call returns
     * without showing or requesting anything.
     */
    fun refreshNativeAd() {
        val position = AdPosition.NATIVE_CONNECTED_REPORT

        // 未启用广告时，清理并隐藏原生广告相关 View
        if (!AdSwitchChecker.isEnabled(position)) {
            nativeAdLoader?.let {
                it.hide()
                binding?.adContainer?.visibility = android.view.View.GONE
            }
            binding?.nativeAdGroup?.visibility = android.view.View.GONE
            return
        }

        val connectedCache = AdCachePosition.NATIVE4C
        val hasConnectedCache = AdCacheManager.contains(connectedCache)

        val disconnectedCache = AdCachePosition.NATIVE4DC
        val hasDisconnectedCache = AdCacheManager.contains(disconnectedCache)

        if (hasConnectedCache) {
            val nativeAd = AdCacheManager.get(connectedCache)?.nativeAd?.ad
            // An entry that is missing, not ready or expired triggers a native load, and control
            // then falls through to the disconnected-cache check.
            if (nativeAd == null || !AdCacheManager.get(connectedCache)?.nativeAd!!.isReady() || AdCacheManager.get(connectedCache)?.nativeAd!!.isExpired()) {
                // 加载或刷新广告
                AdManager.getInstance().loadAd(AdType.NATIVE)
            } else {
                LogUtils.dTag("ADS_MEM_TEST", "展示--native_error-admob")
                binding?.nativeAdGroup?.visibility = android.view.View.VISIBLE
                binding?.nativeAdView?.visibility = android.view.View.VISIBLE
                // The ad is marked as shown at the report position before it is bound to the view.
                AdCacheManager.get(connectedCache)?.nativeAd?.markShown(position)
                val ad = AdCacheManager.get(connectedCache)?.nativeAd?.ad
                // A missing style type falls back to style 2; the corner radius is fixed at 5.
                val styleId = AdCacheManager.get(connectedCache)?.nativeAd?.styleType ?: 2
                val style = NativeTemplateStyle.Builder().build()
                style.setStyleId(styleId)
                style.setCornerRadius(5)
                binding?.nativeAdView?.setStyles(style)
                binding?.nativeAdView?.setNativeAd(ad)
                nativeAdLoader?.let {
                    it.hide()
                    binding?.adContainer?.visibility = android.view.View.GONE
                }
                nativeAdShown = true
                return
            }
        }

        // The disconnected cache is used only when the VPN is disconnected or a load has failed.
        // If both caches are stale, one call can request two native loads.
        if (hasDisconnectedCache && (MyApplication.vpnStatus == VpnState.ConnectionState.DISCONNECTED || adFailed)) {
            val nativeAd = AdCacheManager.get(disconnectedCache)?.nativeAd?.ad
            if (nativeAd == null || !AdCacheManager.get(disconnectedCache)?.nativeAd!!.isReady() || AdCacheManager.get(disconnectedCache)?.nativeAd!!.isExpired()) {
                // 加载或刷新广告
                AdManager.getInstance().loadAd(AdType.NATIVE)
            } else {
                LogUtils.dTag("ADS_MEM_TEST", "展示--native_error-admob")
                binding?.nativeAdGroup?.visibility = android.view.View.VISIBLE
                binding?.nativeAdView?.visibility = android.view.View.VISIBLE
                AdCacheManager.get(disconnectedCache)?.nativeAd?.markShown(position)
                val ad = AdCacheManager.get(disconnectedCache)?.nativeAd?.ad
                val styleId = AdCacheManager.get(disconnectedCache)?.nativeAd?.styleType ?: 2
                val style = NativeTemplateStyle.Builder().build()
                style.setStyleId(styleId)
                style.setCornerRadius(5)
                binding?.nativeAdView?.setStyles(style)
                binding?.nativeAdView?.setNativeAd(ad)
                nativeAdLoader?.let {
                    it.hide()
                    binding?.adContainer?.visibility = android.view.View.GONE
                }
                nativeAdShown = true
                return
            }
        }
    }

    /**
     * The receiver is registered as not exported, so only broadcasts from within the app reach it.
     */
    fun registerBroadcastReceiver() {
        msgReceiver = MsgReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("free_connect_report_broadcast")
        intentFilter.addAction("connect_time_broadcast")
        intentFilter.addAction("connect_data_statistics")
        ContextCompat.registerReceiver(this, msgReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Runs after super.finish(), so the pending-report flag is cleared and the INNER_CONNECTED ad
     * is requested while this activity is finishing.
     */
    override fun finish() {
        super.finish()
        HomeFragment.setPendingReport(false)
        AdManager.getInstance().showAd(AdPosition.INNER_CONNECTED, this)
    }

    /**
     * Resets both ad flags and unregisters the receiver registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        nativeAdShown = false
        adFailed = false
        msgReceiver?.let { unregisterReceiver(it) }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Any native load, whatever its cache position, triggers another display attempt while no ad
     * has been placed.
     */
    override fun onAdLoaded(adCachePosition: AdCachePosition, position: AdPosition, type: AdType) {
        super.onAdLoaded(adCachePosition, position, type)
        if (!nativeAdShown && type == AdType.NATIVE) {
            refreshNativeAd()
        }
    }

    /**
     * adFailed is set before the retry so that refreshNativeAd may take the disconnected cache
     * while connected.
     */
    override fun onAdFailed(adCachePosition: AdCachePosition, position: AdPosition, type: AdType) {
        super.onAdFailed(adCachePosition, position, type)
        adFailed = true
        // 加载失败时也再尝试刷新一次
        if (!nativeAdShown && type == AdType.NATIVE) {
            refreshNativeAd()
        }
    }
}
