/*
 * Sets up logging utilities, MMKV storage and ads when the process starts, and holds process-wide
 * status flags in its companion object. Utils and MMKV are initialized before applicationContext
 * is set and before initAds and refreshAdsConfig run.
 */
package com.alneno.net.android

import android.content.Context
import com.alneno.net.android.admob.AdsApplication
import com.blankj.utilcode.util.Utils
import com.tencent.mmkv.MMKV
import unnamed.VpnState

class MyApplication : AdsApplication() {

    override fun onCreate() {
        super.onCreate()
        // utilcode (LogUtils, ToastUtils) needs the Application before any thread logs.
        Utils.init(this)
        MMKV.initialize(this)
        Companion.applicationContext = this
        initAds(this)
        refreshAdsConfig(this)
    }

    companion object {
        /**
         * Reading it before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var applicationContext: Context
        @JvmField var vpnStatus = VpnState.ConnectionState.DISCONNECTED
        @JvmField var isAdShowing = false
        @JvmField var isInitialized = false
        @JvmField var privacyShowing = false
        // AdManager.loadAd starts no load while this is true.
        var isNetworkReady = false
        var isForeground = false
        var ignoreVpnStatus = false
        var isTimerRunning = false
        var deviceId: String? = null
    }
}
