/*
 * Shows a screen after a VPN connection failure, with the last server's name, IP and flag read
 * from the "connection_data" MMKV store, plus buttons to close, reconnect or pick another server.
 * onCreate inflates the binding, reads the show-type extra, binds and sets up the views, then
 * tries to fill the native ad slot from two cached native positions. Later native loads re-run
 * that attempt through onAdLoaded until adShown is set, and each onAdShowed callback schedules a
 * fresh load one second later. The reconnectRequested flag is set only by the reconnect button,
 * and onDestroy uses it to decide whether the app-wide VPN status becomes DISCONNECTED.
 */
package com.alneno.net.android.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.alneno.lib4main.bean.MessageEvent
import com.alneno.net.android.MyApplication
import com.alneno.net.android.R
import com.tencent.mmkv.MMKV
import java.io.IOException
import java.util.Locale
import unnamed.AdCacheManager
import unnamed.AdPlacement
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdPosition
import unnamed.AdPlacement.AdPosition.NATIVE_CONNECTED_REPORT
import unnamed.AdPlacement.AdPosition.NATIVE_HOME
import unnamed.AdPlacement.AdType
import unnamed.AdManager
import unnamed.AdSwitchChecker
import unnamed.BorderTransformation
import unnamed.ErrorLayoutBinding
import org.greenrobot.eventbus.EventBus
import unnamed.NativeTemplateStyle
import unnamed.PlaceholderBuilder
import unnamed.PlaceholderController
import unnamed.VpnState.ConnectionState

/**
 * Extends BaseAdActivity and overrides its onAdLoaded and onAdShowed callbacks to retry and refill
 * the native ad slot.
 */
class ErrorActivity : BaseAdActivity() {
    // ViewBinding
    var binding: ErrorLayoutBinding? = null

    // View references
    var closeButton: LinearLayout? = null

    var reconnectButton: TextView? = null

    var chooseButton: TextView? = null

    // Flag to prevent duplicate ad display
    var adShown = false

    // Flag to indicate if reconnection is in progress
    var reconnectRequested = false

    // Placeholder controller
    var placeholderController: PlaceholderController? = null

    // Show type from intent
    var showTypeExtra = false

    companion object {
        /**
         * When this extra is true, bindViews swaps the title and subtitle texts; when it is
         * absent, the default false keeps the layout's own texts.
         */
        const val EXTRA_SHOW_TYPE: String = "extra_show_type"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reset state
        adShown = false
        // Use ViewBinding
        binding = ErrorLayoutBinding.inflate(layoutInflater)
        // Read before bindViews, because bindViews branches on showTypeExtra.
        showTypeExtra = intent.getBooleanExtra(EXTRA_SHOW_TYPE, false)
        setContentView(binding?.root)
        bindViews()
        setupViews()
        // Show native ad with memory cache check
        showNativeAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reset flag when activity is destroyed
        adShown = false
        // Update VPN status to disconnected only if reconnection is not requested
        if (!reconnectRequested) {
            // Every exit other than the reconnect button, such as close, choose or back, resets
            // the shared status here.
            MyApplication.vpnStatus = ConnectionState.DISCONNECTED
        }
    }

    override fun onAdLoaded(adCachePosition: AdCachePosition, position: AdPosition, type: AdType) {
        super.onAdLoaded(adCachePosition, position, type)
        // Try to show native ad with memory cache check
        if (!adShown && type == AdType.NATIVE) {
            showNativeAd()
        }
    }

    override fun onAdShowed(adCachePosition: AdCachePosition, position: AdPosition, type: AdType) {
        super.onAdShowed(adCachePosition, position, type)
        // Request the same ad type and position again after a short delay
        Handler(Looper.getMainLooper()).postDelayed(DelayedAdShowRunnable(type, position), 1000)
    }

    /**
     * Bind views from layout
     */
    fun bindViews() {
        closeButton = findViewById(R.id.j6)
        reconnectButton = findViewById(R.id.rt)
        chooseButton = findViewById(R.id.qn)
        // Update UI based on intent extra
        if (showTypeExtra) {
            // Update title and description
            binding?.titleText?.text = getString(R.string.h4)
            binding?.subtitleText?.text = getString(R.string.hb)
        }
        // Load server info from MMKV
        val mmkv = MMKV.mmkvWithID("connection_data")
        var flag = mmkv.decodeString("nodeIcon", "NULL")
        if (flag == null) flag = "NULL".lowercase(Locale.getDefault())
        var name = mmkv.decodeString("nodeName", "NULL")
        if (name == null) name = "NULL".trim()
        // A null IP reaches setText as null, which the TextView shows as empty text.
        val ip = mmkv.decodeString("serverIp", "NULL")?.trim()
        binding?.serverNameText?.setText(name)
        binding?.serverIpText?.setText(ip)
        // Load flag image
        binding?.flagImage?.let { img -> loadFlag(img, flag) }
    }

    /**
     * Setup views and click listeners
     */
    fun setupViews() {
        // Create placeholder controller
        binding?.adContainer?.let { adContainer ->
            placeholderController = PlaceholderBuilder.bind(adContainer)
                .load(R.layout.bc)
                .duration(2000)
                .shimmer(true)
                .angle(30)
                .show()
        }
        // Each button routes to a private handler below; reconnect and choose both finish the
        // activity as well.
        closeButton?.setOnClickListener { view -> this.onCloseClick(view) }
        reconnectButton?.setOnClickListener { view -> this.onReconnectClick(view) }
        chooseButton?.setOnClickListener { view -> this.onChooseClick(view) }
        // With this switch or the ad_can_show setting off, showNativeAd never renders anything, so
        // the ad area is collapsed right away.
        if (!AdSwitchChecker.isEnabled(NATIVE_CONNECTED_REPORT) || !MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true)) {
            if (placeholderController != null) {
                placeholderController!!.hide()
                binding?.adContainer?.visibility = View.GONE
            }
            binding?.nativeGroup?.visibility = View.GONE
        }
    }

    /**
     * A nested, non-inner class, so a pending runnable holds only the ad type and position, not
     * this activity.
     */
    class DelayedAdShowRunnable constructor(
        private val type: AdPlacement.AdType,
        private val position: AdPlacement.AdPosition
    ) : Runnable {
        override fun run() {
            AdManager.getInstance().loadAd(type, position)
        }
    }

    private fun onCloseClick(view: View?) {
        finish()
    }

    /**
     * The EventBus post goes out first, and reconnectRequested is set before finish(), so
     * onDestroy sees the flag and leaves MyApplication.vpnStatus unchanged.
     */
    private fun onReconnectClick(view: View?) {
        // Post a reconnect request event
        EventBus.getDefault().post(MessageEvent(true, ErrorActivity::class.java))
        // Mark as reconnecting so onDestroy keeps the current VPN status
        reconnectRequested = true
        // Report success to the caller
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun onChooseClick(view: View?) {
        val intent = Intent(this, ChooseActivity::class.java)
        // This activity finishes straight after the launch, with reconnectRequested still false,
        // so onDestroy sets the status to DISCONNECTED.
        startActivityForResult(intent, 0x111)
        finish()
    }

    /**
     * Load flag image
     */
    fun loadFlag(view: ImageView, flag: String?) {
        if (flag == null) return
        // The view's tag records the last flag requested; calling again with the same string skips
        // decoding and reloading.
        if (view.getTag() != null && (view.getTag() as String == flag)) return
        view.setTag(flag)
        val flagName = flag.lowercase(Locale.getDefault())
        val bitmap = loadFlagBitmap(flagName)
        // If the asset is missing, the view keeps its current drawable. The tag already holds this
        // flag, so a repeat call with it returns early at the tag check.
        if (bitmap != null) {
            Glide.with(this@ErrorActivity)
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
                .into(view)
        }
    }

    /**
     * Load flag bitmap
     */
    fun loadFlagBitmap(countryName: String): Bitmap? {
        try {
            // use() closes the stream even if decoding throws. An IOException, which includes a
            // missing asset, returns null instead.
            val inputStream = assets.open("flags/%s@3x.png".format(countryName))
            return inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Show native ad with memory cache check
     */
    fun showNativeAd() {
        // Check if ad can be shown
        val mmkv = MMKV.mmkvWithID("vpn_settings")
        // An absent key counts as allowed, which matches the check in setupViews.
        val canShowAd = mmkv.decodeBool("ad_can_show", true)
        // If either check fails, this method does nothing; setupViews has already collapsed the ad
        // area in that case.
        if (AdSwitchChecker.isEnabled(NATIVE_CONNECTED_REPORT) && canShowAd) {
            // 1. Check for a cached NATIVE4C ad
            val hasNativeProInCache =
                AdCacheManager.contains(AdCachePosition.NATIVE4C)
            // 2. Check for a cached NATIVE4DC ad
            val hasNativeDCInCache =
                AdCacheManager.contains(AdCachePosition.NATIVE4DC)

            // No cached ad: hide the placeholder and the ad group
            if (!hasNativeProInCache && !hasNativeDCInCache) {
                // With nothing cached, the shimmer placeholder and the whole native group are
                // collapsed.
                if (placeholderController != null) {
                    placeholderController!!.hide()
                    binding?.adContainer?.visibility = View.GONE
                }
                binding?.nativeGroup?.visibility = View.GONE
            } else {
                // 3. Try the NATIVE4C ad first
                if (hasNativeProInCache) {
                    val nativePro =
                        AdCacheManager.get(
                            AdCachePosition.NATIVE4C
                        )
                    // A cached entry is used only if its ad exists, has loaded and is not yet
                    // shown; a null isShown() counts as not shown.
                    if (nativePro?.nativeAd?.getAd() != null && nativePro.nativeAd?.isLoaded() == true && nativePro.nativeAd?.isShown() != true) {
                        LogUtils.dTag("ADS_MEM_TEST", "展示--native_error-admob")
                        binding?.nativeGroup?.visibility = View.VISIBLE
                        binding?.nativeTemplate?.visibility = View.VISIBLE
                        // The ad is marked under NATIVE_CONNECTED_REPORT before the template
                        // renders it.
                        nativePro.nativeAd?.markShown(NATIVE_CONNECTED_REPORT)
                        val nativeAd = nativePro.nativeAd?.getAd()
                        // The template style comes from the cached ad, falling back to style 2
                        // when none is reported.
                        val styleId = nativePro.nativeAd?.getStyleType() ?: 2
                        val styles =
                            NativeTemplateStyle.Builder().build()
                        styles.setStyleId(styleId)
                        styles.setCornerRadius(5)
                        binding?.nativeTemplate?.setStyles(styles)
                        binding?.nativeTemplate?.setNativeAd(nativeAd)
                        // Hide placeholder
                        if (placeholderController != null) {
                            placeholderController!!.hide()
                            binding?.adContainer?.visibility = View.GONE
                        }
                        adShown = true
                        // Returning here skips the NATIVE4DC branch, so at most one ad is rendered
                        // per call.
                        return
                    }
                    // Request a native ad for the home position
                    AdManager.getInstance()
                        .loadAd(
                            AdType.NATIVE,
                            NATIVE_HOME
                        )
                }
                // 4. Try the NATIVE4DC ad
                if (hasNativeDCInCache) {
                    val nativeDC =
                        AdCacheManager.get(
                            AdCachePosition.NATIVE4DC
                        )
                    // This is the same usability test, applied to the second cached position.
                    if (nativeDC?.nativeAd?.getAd() != null && nativeDC.nativeAd?.isLoaded() == true && nativeDC.nativeAd?.isShown() != true) {
                        LogUtils.dTag("ADS_MEM_TEST", "展示--native_error-admob")
                        binding?.nativeGroup?.visibility = View.VISIBLE
                        binding?.nativeTemplate?.visibility = View.VISIBLE
                        nativeDC.nativeAd?.markShown(NATIVE_CONNECTED_REPORT)
                        val nativeAd = nativeDC.nativeAd?.getAd()
                        val styleId = nativeDC.nativeAd?.getStyleType() ?: 2
                        val styles =
                            NativeTemplateStyle.Builder().build()
                        styles.setStyleId(styleId)
                        styles.setCornerRadius(5)
                        binding?.nativeTemplate?.setStyles(styles)
                        binding?.nativeTemplate?.setNativeAd(nativeAd)
                        // Hide placeholder
                        if (placeholderController != null) {
                            placeholderController!!.hide()
                            binding?.adContainer?.visibility = View.GONE
                        }
                        adShown = true
                        return
                    }
                    // Request a native ad for the home position
                    AdManager.getInstance()
                        .loadAd(
                            AdType.NATIVE,
                            NATIVE_HOME
                        )
                }
            }
        }
    }
}
