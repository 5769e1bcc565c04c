/*
 * Drives the home screen of an OpenVPN-based client, covering the connect button, node display,
 * side drawer, live speed readout and home-screen ads. A connect tap first passes a network check
 * and a country/white-list gate. It then asks the view model for a config, parses that config into
 * one saved profile and starts the tunnel, while a 60-second CountDownTimer watches for the
 * CONNECTED state and finishes the connect in onConnected. VpnStatus callbacks, activity results
 * (request codes 257, 273 and 277), local broadcasts and EventBus events all feed back into the
 * same connect and stop methods. These methods coordinate through MyApplication.vpnStatus and the
 * canConnect and isConnectPending flags. initTimers must run in onCreate before any path touches
 * the lateinit timeOutTimer.
 */
package com.alneno.net.android.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.alneno.lib4main.bean.MessageEvent
import com.alneno.net.android.MyApplication
import com.alneno.net.android.R
import com.alneno.net.android.activity.AboutActivity
import com.alneno.net.android.activity.ChooseActivity
import com.alneno.net.android.activity.ErrorActivity
import com.alneno.net.android.activity.LocalsActivity
import com.alneno.net.android.activity.MainActivity
import com.alneno.net.android.activity.WebActivity
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.api.OpenVpnApi
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AdPlacement
import unnamed.AdManager
import unnamed.AdSwitchChecker
import unnamed.BaseAdFragment
import unnamed.ConfigRequest
import unnamed.DeviceInfo
import unnamed.FragmentHomeBinding
import unnamed.HomeState
import unnamed.StatusReporter
import unnamed.NativeTemplateStyle
import unnamed.TrafficFormatter
import unnamed.VersionHelper
import unnamed.ViewClickListener
import unnamed.VpnConnectViewModel
import unnamed.VpnState

/**
 * Listens to the OpenVPN status singleton for state strings and byte counts, and to BaseAdFragment
 * for ad lifecycle callbacks.
 */
class HomeFragment : BaseAdFragment(), VpnStatus.StateListener, VpnStatus.ByteCountListener {
    /**
     * Reloaded from the "connection_data" MMKV store by refreshNodeInfo and saved into the
     * instance state bundle under "id".
     */
    private var connectionId: String? = ""
    /**
     * The text "NULL" marks that no node is chosen. connectOrDisconnect sends the user to
     * ChooseActivity when the name is empty or equals it.
     */
    private var nodeName: String? = "NULL"
    private var nodeIcon: String? = "NULL"
    /**
     * Read only by updateByteCount. When it still holds the "NULL" marker, a fixed delay text is
     * shown instead.
     */
    private var nodeDelay: String? = "NULL"
    private var binding: FragmentHomeBinding? = null

    /**
     * Companion state is shared by every HomeFragment instance and outlives any single one, so the
     * ad flags and the watchdog survive view recreation.
     */
    companion object {
        /**
         * True while a native ad is on screen. It is cleared by the refresh timer, by a back
         * press, by an ad click and in onCreate, so that showNativeAd may show the next ad.
         */
        var isNativeShown = false
        /**
         * Whole seconds left on the watchdog, written on every tick.
         */
        var timeOutSeconds = 0
        /**
         * Assigned only in initTimers. Cancelling or starting it before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var timeOutTimer: CountDownTimer
        /**
         * showNativeAd does nothing while this is true. AdState sets it, and onAdClosed clears it
         * for interstitials.
         */
        var isInterstitialShowing = false
        /**
         * The four message codes understood by nodeDelayHandler. MSG_IDLE only drops queued copies
         * of itself.
         */
        val MSG_CLOSE_DRAWER: Int = 257
        val MSG_CONNECT: Int = 259
        val MSG_BACKGROUND: Int = 260
        val MSG_IDLE: Int = 261
        /**
         * Holds the last config text from a config request. It is null when the callback delivered
         * null, and it is reset to "NULL" before each new request. The VPN permission result reads
         * it.
         */
        var vpnConfig: String? = "NULL"

        // AdManager reports here whether its interstitial is on screen.
        val adState = AdState()

        // A connect report still to be shown; ConnectReportsActivity clears it when it closes.
        private var reportPending = false

        /**
         * Only stores the flag.
         */
        fun setPendingReport(pending: Boolean) {
            reportPending = pending
        }
    }

    /**
     * Gives AdManager a handle for writing the companion's isInterstitialShowing without holding
     * the fragment.
     */
    class AdState {
        fun setAdShowing(showing: Boolean) {
            isInterstitialShowing = showing
        }
    }

    private val viewModel: VpnConnectViewModel by viewModels()

    /**
     * Exits on a second back press within 2500 ms of the first. Example: a press at t=0 shows the
     * toast and stores 0; a press at t=1800 finishes the activity; a press at t=3000 instead
     * counts as a new first press.
     */
    var backPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val currentTime = System.currentTimeMillis()
            // -1 means no earlier press is recorded, so the very first press always takes the
            // toast branch.
            if (lastBackPressTime != -1L && (currentTime - lastBackPressTime) < 2500L) {
                MyApplication.isForeground = false
                activity?.finish()
            } else {
                if (context != null) {
                    ToastUtils.showShort("Click Back again to exit the app")
                }
                // The first press also puts a cached native ad back on screen. isNativeShown is
                // cleared first so that showNativeAd does not skip it.
                if (AdManager.getInstance().hasNativeAd()) {
                    MyApplication.isForeground = true
                    isNativeShown = false
                    showNativeAd()
                }
                lastBackPressTime = currentTime
            }
        }
    }
    /**
     * Declared after the callback, but the callback reads it only when a press happens, by which
     * time the property is initialised.
     */
    private var lastBackPressTime: Long = -1L

    @SuppressLint("HandlerLeak")
    var nodeDelayHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val what = msg.what
            if (what == MSG_CLOSE_DRAWER) {
                removeMessages(MSG_CLOSE_DRAWER)
                binding?.navigationView?.let { nav ->
                    binding?.drawerLayout?.closeDrawer(nav)
                }
            } else if (what == MSG_CONNECT) {
                removeMessages(MSG_CONNECT)
                // Reached from the delayed auto-connect in onActivityCreated. It goes through
                // onConnectClick, so the network and region checks still apply.
                handleConnect()
            } else if (what == MSG_BACKGROUND) {
                removeMessages(MSG_BACKGROUND)
                // Sends the whole task to the background without finishing the activity.
                activity?.moveTaskToBack(true)
            } else if (what == MSG_IDLE) {
                removeMessages(MSG_IDLE)
            }
        }
    }
    /**
     * When false, connectOrDisconnect returns at once. It is set to false by the CONNECTED state
     * and set back to true by onConnected, stopVpn and the switch-node dialog.
     */
    var canConnect = true
    /**
     * Set after every config callback and cleared by stopConnecting, stopVpn and onConnected.
     * While it is true, showNativeAd returns without showing or loading anything.
     */
    private var isConnectPending = false
    /**
     * Set only when the watchdog gives up.
     */
    private var isConnectTimeout = false

    // refreshes the native ad after the configured interval
    var adRefreshTimer: CountDownTimer? = null

    /**
     * Runs only while the app status is CONNECTED. The text updates are posted to inSpeedText's
     * queue so that they run on the thread that owns the views.
     */
    override fun updateByteCount(totalIn: Long, totalOut: Long, download: Long, upload: Long) {
        if (MyApplication.vpnStatus == VpnState.ConnectionState.CONNECTED) {
            binding?.inSpeedText?.post {
                binding?.inSpeedText?.text =
                    if (TrafficFormatter.formatSpeed(download) == "--") "--" else TrafficFormatter.formatSpeed(download) + "/s"
                binding?.outSpeedText?.text =
                    if (TrafficFormatter.formatSpeed(upload) != "--") TrafficFormatter.formatSpeed(upload) + "/s" else "--"
                binding?.delayText?.text =
                    if (!"NUll".equals(nodeDelay, ignoreCase = true)) nodeDelay + " ms" else "46 ms"
            }
        }
    }

    // vpn
    lateinit var profileManager: ProfileManager
    /**
     * Set asynchronously by serviceConnection once the bind completes, and back to null on
     * disconnect. stopVpn picks its stop path by whether this is null, and onDestroy unbinds only
     * when it is not null.
     */
    var vpnService: IOpenVPNServiceInternal? = null
    lateinit var vpnProfile: VpnProfile

    /**
     * Shared by bindVpnService and startVpn, which both bind OpenVPNService with this same
     * connection object.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            className: ComponentName,
            service: IBinder
        ) {
            // Wraps the binder in the AIDL proxy that stopVpn uses for stopVPN(true).
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            vpnService = null
        }
    }

    /**
     * Restores the node fields from the saved bundle, then binds the service, wires the clicks and
     * registers for EventBus. refreshNodeInfo then reloads the same fields from the
     * "connection_data" store, so the stored values win over the bundle.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        savedInstanceState?.let {
            connectionId = it.getString("id", "")
            nodeName = it.getString("nodeName", "NULL")
            nodeIcon = it.getString("nodeIcon", "NULL")
            it.getBoolean("show_loading", false)
        }

        // Registers this fragment as a VpnStatus state and byte-count listener before the service
        // is bound.
        bindVpnService()
        initListeners()

        viewModel.loadData()
        // EventBus throws when the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        val kv = MMKV.mmkvWithID("vpn_settings")
        refreshNodeInfo()
        // Auto-connect waits 1000 ms, then posts MSG_CONNECT, and is skipped when the tunnel
        // already reports CONNECTED.
        if (kv.decodeBool("allow_auto_connect", false) && MyApplication.vpnStatus != VpnState.ConnectionState.CONNECTED) {
            nodeDelayHandler.sendEmptyMessageDelayed(MSG_CONNECT, 1000L)
        }
    }

    /**
     * 257 is the VPN permission dialog started by startVpn. 273 is ChooseActivity or
     * LocalsActivity, with result 274 meaning a node was picked. 277 is ErrorActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 257) {
            // VPN permission dialog
            if (resultCode == Activity.RESULT_OK) {
                StatusReporter.getInstance().onPermissionGranted(MyApplication.applicationContext)
                // A null config means the last request returned nothing usable, so only the
                // buttons are reset.
                if (vpnConfig == null) {
                    stopConnecting(false)
                } else {
                    MyApplication.vpnStatus = VpnState.ConnectionState.CONNECTING
                    viewModel.refreshStatus()
                    // Retries startVpn with the saved config now that permission is granted. If it
                    // still holds the "NULL" marker set before a request, startVpn stops the
                    // tunnel instead.
                    vpnConfig?.let { startVpn(it) }
                }
            } else {
                MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED
                stopConnecting(false)
            }
        } else if (requestCode == 273) {
            if (resultCode == 274) {
                LogUtils.dTag("OP_STATUS", "----onActivity回调")
                // A node was picked, so the new id, name and icon are read from the
                // "connection_data" store.
                val kv = MMKV.mmkvWithID("connection_data")
                connectionId = kv.decodeString("id", "")
                nodeName = kv.decodeString("nodeName", "NULL")
                nodeIcon = kv.decodeString("nodeIcon", "NULL")
                if (MyApplication.vpnStatus == VpnState.ConnectionState.CONNECTED) {
                    nodeName?.let { viewModel.setNode(it, "", true) }
                } else {
                    nodeName?.let { viewModel.setNode(it, "", false) }
                }
                // Nothing is reconnected here. CONNECTED and CONNECTING also tear down the tunnel.
                // DISCONNECTED only resets the buttons. Any other state goes through
                // cancelConnection, which forces DISCONNECTED.
                when (MyApplication.vpnStatus) {
                    VpnState.ConnectionState.CONNECTED -> stopConnecting(true)
                    VpnState.ConnectionState.CONNECTING -> stopConnecting(true)
                    VpnState.ConnectionState.DISCONNECTED -> stopConnecting(false)
                    else -> cancelConnection()
                }
            }
        } else if (requestCode == 277 && resultCode != Activity.RESULT_OK) {
            viewModel.refreshTime()
            stopConnecting(true)
        }
    }

    /**
     * Called from onActivityCreated, after onCreateView has created the binding. With a null
     * binding, every listener line is skipped silently.
     */
    fun initListeners() {
        binding?.navigationView?.visibility = View.VISIBLE

        binding?.connectButton?.setOnClickListener(object : ViewClickListener() {
            override fun onViewClick(view: View) {
                onConnectClick()
            }
        })
        binding?.nodeSelect?.setOnClickListener(object : ViewClickListener() {
            override fun onViewClick(view: View) {
                context?.let {
                    // ChooseActivity and LocalsActivity share request code 273, so
                    // onActivityResult treats a pick from either screen the same way.
                    startActivityForResult(Intent(it, ChooseActivity::class.java), 273)
                }
            }
        })
        binding?.menuButton?.setOnClickListener(object : ViewClickListener() {
            override fun onViewClick(view: View) {
                binding?.drawerLayout?.openDrawer(Gravity.START)
            }
        })
        binding?.localsButton?.setOnClickListener(object : ViewClickListener() {
            override fun onViewClick(view: View) {
                context?.let {
                    startActivityForResult(Intent(it, LocalsActivity::class.java), 273)
                }
            }
        })
        binding?.drawerMenu?.speedTestItem?.setOnClickListener {
            context?.let { ctx ->
                if (NetworkUtils.isConnected()) {
                    val intent = Intent(ctx, ChooseActivity::class.java)
                    intent.putExtra("run_speed_test", true)
                    startActivity(intent)
                }
                // The delay lets the new activity start before the drawer closes through
                // MSG_CLOSE_DRAWER.
                nodeDelayHandler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 500L)
            }
        }
        binding?.drawerMenu?.shareItem?.setOnClickListener {
            if (context != null) {
                val intent = Intent()
                // A plain-text ACTION_SEND whose body comes from a string resource, shown through
                // the system chooser.
                intent.action = "android.intent.action.SEND"
                intent.type = "text/plain"
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.ir))
                startActivity(Intent.createChooser(intent, getString(R.string.iq)))
                nodeDelayHandler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 500L)
            }
        }
        binding?.drawerMenu?.privacyItem?.setOnClickListener {
            context?.let { ctx ->
                val intent = Intent(ctx, WebActivity::class.java)
                // The page address reaches WebActivity through the "intent_url" extra, and the
                // help item uses the same extra.
                intent.putExtra("intent_url", "https://www.vpn-home.example/PrivacyPolicy.html")
                startActivity(intent)
                nodeDelayHandler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 500L)
            }
        }
        binding?.drawerMenu?.helpItem?.setOnClickListener {
            context?.let { ctx ->
                val intent = Intent(ctx, WebActivity::class.java)
                intent.putExtra("intent_url", "https://www.vpn-home.example/Help.html")
                startActivity(intent)
                nodeDelayHandler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 500L)
            }
        }
        binding?.drawerMenu?.aboutItem?.setOnClickListener(object : ViewClickListener() {
            override fun onViewClick(view: View) {
                context?.let {
                    startActivity(Intent(it, AboutActivity::class.java))
                    nodeDelayHandler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 500L)
                }
            }
        })
        binding?.drawerMenu?.closeButton?.setOnClickListener(object : ViewClickListener() {
            override fun onViewClick(view: View) {
                // Zero delay closes the drawer on the next loop pass through the same handler
                // path.
                nodeDelayHandler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 0L)
            }
        })
    }

    /**
     * Listener registration and binding happen only when a context is available. BIND_AUTO_CREATE
     * creates the service if it is not running, and vpnService is filled in later by
     * serviceConnection.
     */
    fun bindVpnService() {
        try {
            context?.let { c ->
                LogUtils.dTag("ADS_F_HOME", "初始化")
                VpnStatus.addStateListener(this)
                VpnStatus.addByteCountListener(this)

                // start the mVPNService
                val mVPNService = Intent(c, OpenVPNService::class.java)
                // The service intent carries the library's START_SERVICE action, as startVpn's
                // bind does.
                mVPNService.action = "de.blinkt.openvpn.START_SERVICE"
                c.bindService(mVPNService, serviceConnection, Context.BIND_AUTO_CREATE)
            }
        } catch (e: Exception) {
            val bundle = Bundle()
            bundle.putString("device_id", MyApplication.deviceId)
            bundle.putString("exception", "MA2" + e)
        }
    }

    /**
     * Starts at 0, so the first refreshConnect always passes the throttle.
     */
    private var lastRefreshTime: Long = 0
    /**
     * Drops calls that come less than 1500 ms after the last accepted one. Example: an accepted
     * call at 10000 ms blocks a call at 11000 ms, but a call at 11600 ms goes through.
     */
    fun refreshConnect() {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastRefreshTime < 1500L) return
        lastRefreshTime = currentTime
        checkCountryAndConnect()
    }

    // devices on the white list or outside the blocked countries may connect
    fun checkCountryAndConnect() {
        // updateState ignores CONNECTED and NOPROCESS while this flag is true, so it is cleared
        // before a new attempt.
        MyApplication.ignoreVpnStatus = false
        val defaultCountry = Locale.getDefault().country
        LogUtils.dTag("TAG_COUNTRY", "----" + defaultCountry)
        context?.let { c ->
            val country = VersionHelper.getCountry(c).lowercase(Locale.getDefault())
            val kv = MMKV.mmkvWithID("vpn_settings")
            // Lowercased so the substring test below does not depend on case.
            val blockedCountries: String? = kv.decodeString("block_country", "NULL")?.lowercase(Locale.getDefault())
            val whiteList: String? = kv.decodeString("block_white", "NA")
            // The device passes when its unique id appears anywhere in the stored "block_white"
            // text. The default "NA" lets no id through unless that id is a substring of it.
            val isWhiteListed = if (whiteList == null) false else whiteList.contains(DeviceInfo.getUniqueId(c))
            if (isWhiteListed) {
                connectOrDisconnect(true)
            } else {
                // Both the locale country and VersionHelper's country are lowercased and matched as
                // substrings of the lowercased "block_country" text. A match on either shows the
                // region-blocked screen.
                val isLocaleBlocked = if (blockedCountries == null) false else blockedCountries.contains(defaultCountry.lowercase(Locale.getDefault()))
                // Example: with "block_country" set to "IR,CN" and both the locale and
                // VersionHelper reporting "de", neither is found in "ir,cn", so the connect goes
                // ahead.
                if (!isLocaleBlocked && (blockedCountries == null || !blockedCountries.contains(country))) {
                    connectOrDisconnect(true)
                } else {
                    activity?.let { fa ->
                        viewModel.showRegionBlocked(fa)
                    }
                }
            }
        }
    }

    /**
     * Target of MSG_CONNECT, so the auto-connect takes the same path as a button tap.
     */
    private fun handleConnect() {
        onConnectClick()
    }

    // start or stop the VPN
    private fun onConnectClick() {
        if (!NetworkUtils.isConnected() && MyApplication.vpnStatus != VpnState.ConnectionState.CONNECTED) {
            if (context != null) {
                startActivity(Intent(context, ErrorActivity::class.java))
                viewModel.showInnerAd(this, position = AdPlacement.AdPosition.INNER_DISCONNECT, closedSelf = false)
            }
            return
        }
        MyApplication.ignoreVpnStatus = false
        val defaultCountry = Locale.getDefault().country
        LogUtils.dTag("TAG_COUNTRY", "----" + defaultCountry)
        context?.let { c ->
            val country = VersionHelper.getCountry(c).lowercase(Locale.getDefault())
            val kv = MMKV.mmkvWithID("vpn_settings")
            val blockedCountries: String? = kv.decodeString("block_country", "NULL")?.lowercase(Locale.getDefault())
            val whiteList: String? = kv.decodeString("block_white", "NA")
            val isWhiteListed = if (whiteList == null) false else whiteList.contains(DeviceInfo.getUniqueId(c))
            if (isWhiteListed) {
                // No argument means the current state picks between stop, wait and connect.
                connectOrDisconnect()
            } else {
                val isLocaleBlocked = if (blockedCountries == null) false else blockedCountries.contains(defaultCountry.lowercase(Locale.getDefault()))
                if (!isLocaleBlocked && (blockedCountries == null || !blockedCountries.contains(country))) {
                    connectOrDisconnect()
                } else {
                    activity?.let { fa ->
                        viewModel.showRegionBlocked(fa)
                    }
                }
            }
        }
    }

    /**
     * With isRandom true, always requests a new config without checking the node or the current
     * state. Otherwise CONNECTED stops the tunnel, CONNECTING stops it only after 30 s,
     * DISCONNECTED starts a connect, and any other state does nothing.
     */
    fun connectOrDisconnect(isRandom: Boolean = false) {
        // False from the CONNECTED status until onConnected or a stop, so every connect or
        // disconnect path is dropped in that window.
        if (!canConnect) return

        HomeState.setActive(false)

        // connect/disconnect
        if (isRandom) {
            // The UI is moved to CONNECTING before the request, so the stop button shows while the
            // config is fetched.
            MyApplication.vpnStatus = VpnState.ConnectionState.CONNECTING
            viewModel.refreshStatus()
            viewModel.setStopVisible(true)
            viewModel.setConnectVisible(false)
            viewModel.setConnecting(true)
            // Zeroes the shared connection clock so a new session starts counting from 0.
            VpnState.connectTimeText = "00:00"
            VpnState.connectTimeDetail = "00:00"
            VpnState.elapsedMillis = 0L
            // Until the callback stores the new config, a permission result that retries startVpn
            // sees "NULL" and stops, instead of reusing an older config.
            vpnConfig = "NULL"
            requestVpnConfig(true)
            return
        }
        when (MyApplication.vpnStatus) {
            VpnState.ConnectionState.CONNECTED -> {
                // Stops the tunnel first and then shows the disconnect ad. vpnStatus ends up
                // DISCONNECTED only through stopVpn's service branches.
                stopConnecting(true)
                viewModel.showInnerAd(this, position = AdPlacement.AdPosition.INNER_DISCONNECT, closedSelf = true)
                StatusReporter.getInstance().report(MyApplication.applicationContext, 4)
            }

            VpnState.ConnectionState.CONNECTING -> {
                // A tap while connecting is ignored for 30 s after the last config request.
                // Example: request at t=0, tap at 20 s ignored, tap at 35 s stops and opens the
                // explanation screen.
                if (System.currentTimeMillis() - lastConnectTime < 30000L) return

                stopConnecting(true)
                context?.let { ctx ->
                    val explainIntent = Intent(ctx, ErrorActivity::class.java)
                    // extra_show_type asks ErrorActivity for its explanation variant. Closing it
                    // without RESULT_OK comes back through request code 277.
                    explainIntent.putExtra("extra_show_type", true)
                    startActivityForResult(explainIntent, 277)
                    viewModel.showInnerAd(this, position = AdPlacement.AdPosition.INNER_DISCONNECT, closedSelf = false)
                }
                StatusReporter.getInstance().report(MyApplication.applicationContext, 2)
            }

            VpnState.ConnectionState.DISCONNECTED -> {
                // Without a node there is nothing to connect to, so node selection opens as a
                // plain activity, not for a result.
                if (TextUtils.isEmpty(nodeName) || nodeName == "NULL") {
                    context?.let {
                        startActivity(Intent(it, ChooseActivity::class.java))
                    }
                    return
                }
                viewModel.setStopVisible(true)
                viewModel.setConnectVisible(false)
                viewModel.setConnecting(true)
                VpnState.connectTimeText = "00:00"
                VpnState.connectTimeDetail = "00:00"
                VpnState.elapsedMillis = 0L
                MyApplication.vpnStatus = VpnState.ConnectionState.CONNECTING
                viewModel.refreshStatus()
                vpnConfig = "NULL"
                requestVpnConfig(true)
            }

            else -> {}
        }
    }

    // fetches a config from the server and starts the VPN with it
    fun requestVpnConfig(showBusyError: Boolean) {
        // Stamps the start of the attempt that the 30-second CONNECTING guard in
        // connectOrDisconnect measures against.
        lastConnectTime = System.currentTimeMillis()
        VpnState.elapsedMillis = 0L
        VpnState.connectTimeText = ""
        VpnState.connectTimeDetail = ""
        // Kind 0 is used here, while the RECONNECTING path uses 1. The callback may deliver a
        // config, null, or an error status.
        viewModel.requestConfig(0, object : ConfigRequest.Callback() {
            override fun onResult(
                integer: Int?,
                s: String?,
                statue: ConfigRequest.Callback.Status
            ) {
                // Stored even when null, so the VPN permission result can tell that no config
                // arrived.
                vpnConfig = s
                if (s != null) {
                    // Cancel followed by start restarts the 60-second watchdog from full. It runs
                    // whenever s is not null, even when startVpn is skipped for an empty or "NULL"
                    // config.
                    timeOutTimer.cancel()
                    timeOutTimer.start()
                    if (!TextUtils.isEmpty(s) && !"NULL".equals(s, ignoreCase = true)) {
                        startVpn(s)
                    }
                }
                // Set after every callback, errors included, so home native ads stay hidden until
                // a stop or onConnected clears it.
                isConnectPending = true
                // A link error always puts the UI back to DISCONNECTED and opens ErrorActivity. A
                // busy error does so only when showBusyError is true, which every shown caller
                // passes.
                if (statue == ConfigRequest.Callback.Status.LINKERROR) {
                    viewModel.setStopVisible(false)
                    viewModel.setConnectVisible(true)
                    viewModel.setConnecting(false)
                    MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED
                    viewModel.refreshStatus()
                    if (context != null) {
                        startActivityForResult(Intent(context, ErrorActivity::class.java), 277)
                    }
                }
                if (statue == ConfigRequest.Callback.Status.BUSYERROR && showBusyError) {
                    viewModel.setStopVisible(false)
                    viewModel.setConnectVisible(true)
                    viewModel.setConnecting(false)
                    MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED
                    viewModel.refreshStatus()
                    if (context != null) {
                        startActivityForResult(Intent(context, ErrorActivity::class.java), 277)
                        viewModel.showInnerAd(
                            this@HomeFragment,
                            position = AdPlacement.AdPosition.INNER_DISCONNECT,
                            closedSelf = false
                        )
                    }
                }
            }
        })
    }

    private var lastConnectTime = 0L
    /**
     * Returns the buttons to idle and cancels the watchdog. The tunnel is stopped only when isStop
     * is true. MyApplication.vpnStatus is left for the caller to set.
     */
    private fun stopConnecting(isStop: Boolean) {
        // Cleared first so that showNativeAd may run again once the connect ends.
        isConnectPending = false
        if (isStop) {
            stopVpn()
        }
        viewModel.setConnecting(false)
        viewModel.setStopVisible(false)
        viewModel.setWaiting(false)
        viewModel.setConnectVisible(true)
        viewModel.resetCounter()
        // A cancel also covers the case where a config callback had already started the watchdog.
        timeOutTimer.cancel()
    }

    /**
     * Starts the tunnel from raw config text. The "NULL" marker or null stops instead. A pending
     * permission dialog returns early and resumes in onActivityResult. The text is then parsed
     * into a profile named "WALA", which becomes the only saved profile and must pass checkProfile
     * before OpenVpnApi starts the tunnel.
     */
    private fun startVpn(key: String?) {
        if (key == null || "NULL".equals(key, ignoreCase = true)) {
            stopVpn()
            return
        }
        context?.let { ctx ->
            var bufferedReader: BufferedReader? = null
            var prepareIntent: Intent? = null
            try {
                // An exception here leaves prepareIntent null, and the code carries on as if
                // permission were already held.
                prepareIntent = VpnService.prepare(MyApplication.applicationContext)
            } catch (e: Exception) {
            }
            // A non-null intent means the user has not yet granted VPN permission. The result
            // arrives as request code 257, which calls startVpn again with vpnConfig.
            if (prepareIntent != null) {
                try {
                    startActivityForResult(prepareIntent, 257)
                } catch (e: Exception) {
                }
                return
            }
            try {
                // start the mVPNService
                val serviceIntent = Intent(ctx, OpenVPNService::class.java)
                serviceIntent.action = "de.blinkt.openvpn.START_SERVICE"
                // Binds again with the same connection, so vpnService is set even if the earlier
                // bind in bindVpnService did not complete.
                ctx.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("device_id", MyApplication.deviceId)
                bundle.putString("exception", "MA2" + e)
            }
            val bundle = Bundle()
            bundle.putString("device_id", MyApplication.deviceId)
            bundle.putString("city", nodeName)
            try {
                val inputStream: ByteArrayInputStream? = try {
                    ByteArrayInputStream(key.toByteArray(StandardCharsets.UTF_8))
                } catch (e: Exception) {
                    val bundle1 = Bundle()
                    bundle1.putString("device_id", MyApplication.deviceId)
                    bundle1.putString("exception", "MA11" + e)
                    null
                }
                try {
                    bufferedReader = BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8))
                } catch (e: Exception) {
                    val bundle2 = Bundle()
                    bundle2.putString("device_id", MyApplication.deviceId)
                    bundle2.putString("exception", "MA12" + e)
                }
                // When parseConfig throws, convertProfile still runs on the partly filled parser.
                // Any exception it raises reaches the outer catch, which ends startVpn without
                // starting the tunnel.
                val confParser = ConfigParser()
                try {
                    confParser.parseConfig(bufferedReader)
                } catch (e: Exception) {
                    val bundle2 = Bundle()
                    bundle2.putString("device_id", MyApplication.deviceId)
                    bundle2.putString("exception", "MA13" + e)
                }
                vpnProfile = confParser.convertProfile()
                // Sets the profile's flag field to true.
                vpnProfile.flag = true
                try {
                    // stopVpn and the getProfileByName lookup below find the profile by this name.
                    vpnProfile.mName = "WALA"
                } catch (e: Exception) {
                    val bundle2 = Bundle()
                    bundle2.putString("device_id", MyApplication.deviceId)
                    bundle2.putString("exception", "MA15" + e)
                }
                val isAllowLan = MMKV.mmkvWithID("vpn_settings").decodeBool("allow_lan", false)

                // The credentials come from the shared VpnState, not from the config text.
                vpnProfile.mUsername = VpnState.userName
                vpnProfile.mPassword = VpnState.password
                // Reads the first remote entry. A config without one throws here and lands in the
                // outer catch.
                val serverIp = vpnProfile.mConnections[0].mServerName
                LogUtils.dTag("IP_Address_1", "------" + vpnProfile.mConnections[0].mServerName)
                // Stores the server name in the "connection_data" store under "serverIp".
                MMKV.mmkvWithID("connection_data").encode("serverIp", serverIp)
                vpnProfile.mAllowLocalLAN = isAllowLan
                try {
                    profileManager = ProfileManager.getInstance(MyApplication.applicationContext)
                    // Clearing first leaves exactly one saved profile, so the lookup by name below
                    // returns the one just added.
                    profileManager.clearProfiles()
                    profileManager.addProfile(vpnProfile)
                    profileManager.saveProfileList(MyApplication.applicationContext)
                    vpnProfile = profileManager.getProfileByName("WALA")
                    // checkProfile returns a string resource id. Any result other than R.string.e7
                    // stops the service without binding and marks DISCONNECTED, without starting
                    // the tunnel.
                    if (vpnProfile.checkProfile(MyApplication.applicationContext) != R.string.e7) {
                        OpenVPNService.stopVpnWithoutBinding()
                        MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED
                        return
                    }
                    LogUtils.dTag("IP_Address_2", "------" + vpnProfile.mConnections[0].mServerName)
                    // The raw config text is passed on, not the saved profile object.
                    OpenVpnApi.startVpn(MyApplication.applicationContext, key)
                } catch (e: Exception) {
                    val bundle3 = Bundle()
                    bundle3.putString("device_id", MyApplication.deviceId)
                    bundle3.putString("exception", "MA16" + e)
                }
            } catch (e: Exception) {
                val bundle3 = Bundle()
                bundle3.putString("device_id", MyApplication.deviceId)
                bundle3.putString("exception", "MA17" + e)
            }
        }
    }

    /**
     * Resets the flags, the counter and the buttons, then stops the tunnel through the bound
     * service if there is one, or without binding otherwise. With no context, only the flags and
     * the counter are reset and nothing is stopped.
     */
    fun stopVpn() {
        isConnectPending = false
        // A stop before the watchdog's onConnected would otherwise leave connect taps blocked.
        canConnect = true
        viewModel.resetCounter()
        context?.let {
            // Marks the connected profile as disconnected in the library's profile manager before
            // the stop.
            ProfileManager.setConntectedVpnProfileDisconnected(it)
            viewModel.setConnecting(false)
            viewModel.setStopVisible(false)
            viewModel.setWaiting(false)
            viewModel.setConnectVisible(true)
            viewModel.refreshStatus()
            timeOutTimer.cancel()

            if (vpnService != null) {
                try {
                    // The AIDL call runs in the service process. A RemoteException falls back to
                    // stopping the service without binding. Either way vpnStatus ends
                    // DISCONNECTED.
                    vpnService?.stopVPN(true)
                    MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED
                    viewModel.refreshStatus()
                } catch (remoteException: RemoteException) {
                    val bundle = Bundle()
                    bundle.putString("device_id", MyApplication.deviceId)
                    bundle.putString("exception", "MA18" + remoteException)
                    OpenVPNService.stopVpnWithoutBinding()
                    MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED
                    viewModel.refreshStatus()
                }
                try {
                    profileManager = ProfileManager.getInstance(MyApplication.applicationContext)
                    vpnProfile = profileManager.getProfileByName("WALA")
                    // Removes the "WALA" profile added by startVpn, so the next startVpn starts
                    // from an empty list.
                    profileManager.removeProfile(MyApplication.applicationContext, vpnProfile)
                } catch (e: Exception) {
                    val bundle = Bundle()
                    bundle.putString("device_id", MyApplication.deviceId)
                    bundle.putString("exception", "MA17" + e)
                }
            } else {
                // Without a binding, the service is stopped directly and the UI is reset the same
                // way as in the bound branch.
                OpenVPNService.stopVpnWithoutBinding()
                viewModel.setConnecting(false)
                viewModel.setStopVisible(false)
                viewModel.setWaiting(false)
                viewModel.setConnectVisible(true)
                MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED
                viewModel.refreshStatus()
                viewModel.resetCounter()
                viewModel.setNode(nodeName, "", true)
                timeOutTimer.cancel()
            }
        }
    }

    // connected or disconnected
    override fun updateState(
        inState: String?,
        inLogMessage: String?,
        inErrorCode: Int,
        inLevel: ConnectionStatus?,
        inIntent: Intent?
    ) {
        LogUtils.dTag("OP_STATUS", "-----" + inState)
        if (inState != null) {
            when (inState) {
                "CONNECTED" -> {
                    // While this flag is set, CONNECTED and NOPROCESS reports are dropped.
                    // checkCountryAndConnect and onConnectClick clear it before a new attempt.
                    if (MyApplication.ignoreVpnStatus) {
                        return
                    }
                    MyApplication.vpnStatus = VpnState.ConnectionState.CONNECTED
                    // Blocks connectOrDisconnect until onConnected or a stop sets this back. Taps
                    // between the tunnel coming up and the UI catching up are ignored.
                    canConnect = false

                    // Preloads an interstitial and a native ad as soon as the tunnel is up.
                    AdManager.getInstance().loadAd(AdPlacement.AdType.INTERSTITIAL)
                    AdManager.getInstance().loadAd(AdPlacement.AdType.NATIVE)
                }

                "RECONNECTING" -> {
                    // Config kind 1 is requested, and any usable config goes straight to startVpn.
                    // The watchdog is not restarted on this path.
                    viewModel.requestConfig(1, object : ConfigRequest.Callback() {
                        override fun onResult(
                            integer: Int?,
                            s: String?,
                            statue: ConfigRequest.Callback.Status
                        ) {
                            vpnConfig = s
                            if (s != null) {
                                if (!TextUtils.isEmpty(s) && !"NULL".equals(s, ignoreCase = true)) {
                                    startVpn(s)
                                }
                            }
                        }
                    })
                }

                "NOPROCESS" -> {
                    if (MyApplication.ignoreVpnStatus) {
                        return
                    }
                    // Repeated NOPROCESS reports within 1000 ms of the last handled one are
                    // dropped. Example: handled at 5000 ms, ignored at 5600 ms, handled again at
                    // 6100 ms.
                    if (System.currentTimeMillis() - lastStatusTime < 1000L) {
                        return
                    }
                    lastStatusTime = System.currentTimeMillis()
                    LogUtils.dTag("OP_STATUS", "断开")
                    viewModel.setStopVisible(false)
                    viewModel.setConnecting(false)
                    viewModel.refreshStatus()
                    viewModel.setConnectVisible(true)
                    nodeName?.let { viewModel.setNode(it, "", true) }
                    viewModel.resetCounter()
                    // refreshNodeInfo writes to views, so it is sent to the UI thread.
                    activity?.runOnUiThread {
                        refreshNodeInfo()
                    }
                }
            }
        }
    }

    private var lastStatusTime = 0L

    /**
     * Reached only from the watchdog, while the status is CONNECTED. Cancelling the timer stops
     * further ticks from calling it again, and canConnect is set back to true so taps work again.
     */
    private fun onConnected() {
        isConnectPending = false
        timeOutTimer.cancel()
        viewModel.sendConnectInfoBroadcast()
        viewModel.setConnectVisible(true)
        viewModel.setConnecting(false)
        viewModel.setNode(nodeName, "", true)
        viewModel.refreshStatus()
        LogUtils.dTag("CONNECT_STATUS", "连接成功")
        activity?.runOnUiThread {
            // Shows the connected-slot inner ad and refreshes the node panel on the UI thread.
            viewModel.showInnerAd(this, position = AdPlacement.AdPosition.INNER_CONNECTED, closedSelf = true)
            refreshNodeInfo()
        }
        canConnect = true
        StatusReporter.getInstance().report(MyApplication.applicationContext, 1)
    }

    /**
     * Resets the buttons and forces DISCONNECTED, stops the tunnel, then repeats the idle reset.
     * The later calls leave the same final state whichever stop branch stopVpn took.
     */
    private fun cancelConnection() {
        viewModel.setStopVisible(false)
        viewModel.setWaiting(false)
        viewModel.setConnectVisible(true)
        MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED
        viewModel.resetCounter()
        viewModel.refreshStatus()
        timeOutTimer.cancel()
        stopVpn()
        resetDisconnected()
    }

    /**
     * Puts the buttons and the counter in the idle state and records DISCONNECTED, without
     * touching the tunnel.
     */
    fun resetDisconnected() {
        viewModel.setStopVisible(false)
        MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED
        viewModel.setConnectVisible(true)
        viewModel.refreshStatus()
        viewModel.resetCounter()
    }

    /**
     * Builds the ad-refresh timer and the connect watchdog. Called from onCreate, and again from
     * showNativeAd if the refresh timer is missing.
     */
    fun initTimers() {
        try {
            val refreshTime = MMKV.mmkvWithID("vpn_settings").decodeInt("auto_refresh_ads_time", 20).toLong()
            // A stored interval of 0 or below falls back to 20 s. Example: 45 gives a 45000 ms
            // timer, and 0 gives 20000 ms.
            val seconds = if (refreshTime <= 0L) 20L else refreshTime
            adRefreshTimer = object : CountDownTimer(seconds * 1000, 1000L) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    // When the interval ends, isNativeShown is cleared so the next showNativeAd
                    // call may put a new native ad in place.
                    isNativeShown = false
                }
            }
            // connection time-out watchdog
            timeOutTimer = object : CountDownTimer(60000L, 1000L) {
                // After the full 60 s, a CONNECTED status still finishes through onConnected.
                // Otherwise the attempt is stopped, ErrorActivity opens with the disconnect ad,
                // and a timeout is reported.
                override fun onFinish() {
                    if (MyApplication.vpnStatus == VpnState.ConnectionState.CONNECTED) {
                        onConnected()
                        return
                    }
                    timeOutTimer.cancel()
                    viewModel.setWaiting(false)
                    try {
                        stopConnecting(true)
                        isConnectTimeout = true
                        if (context != null) {
                            startActivityForResult(Intent(context, ErrorActivity::class.java), 277)
                            viewModel.showInnerAd(
                                this@HomeFragment,
                                position = AdPlacement.AdPosition.INNER_DISCONNECT,
                                closedSelf = false
                            )
                        }
                        StatusReporter.getInstance().report(MyApplication.applicationContext, 3, "CONNECT_TIME_OUT")
                    } catch (e: Exception) {
                        val bundle = Bundle()
                        bundle.putString("device_id", MyApplication.deviceId)
                        bundle.putString("exception", "MA3" + e)
                    }
                }

                // Once the status is CONNECTED, onConnected runs at once if an ad is showing.
                // Otherwise it waits until fewer than 15 whole seconds remain. Example: connected
                // at 50 s left with no ad returns; at 14 s left it finishes. Before CONNECTED
                // every tick returns.
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division truncates, so 14990 ms left counts as 14 seconds.
                    timeOutSeconds = (millisUntilFinished / 1000).toInt()
                    LogUtils.dTag("TIME_", timeOutSeconds)
                    val adShowing = MyApplication.isAdShowing
                    if (timeOutSeconds >= 15 || MyApplication.vpnStatus != VpnState.ConnectionState.CONNECTED) {
                        if (MyApplication.vpnStatus != VpnState.ConnectionState.CONNECTED || !adShowing) {
                            if (timeOutSeconds > 15 && MyApplication.vpnStatus == VpnState.ConnectionState.CONNECTED && adShowing) {
                                onConnected()
                            }
                            return
                        }
                    }
                    onConnected()
                }
            }
        } catch (e: Exception) {
            val bundle = Bundle()
            bundle.putString("device_id", MyApplication.deviceId)
            bundle.putString("exception", "MA4" + e)
        }
    }

    /**
     * Reloads the chosen node from the "connection_data" store into the fields and views, and
     * resets both speed texts to "--". It hides the home native-ad area when the NATIVE_HOME
     * switch is off.
     */
    fun refreshNodeInfo() {
        val kv = MMKV.mmkvWithID("connection_data")
        connectionId = kv.decodeString("id", "")
        nodeName = kv.decodeString("nodeName", "NULL")
        nodeIcon = kv.decodeString("nodeIcon", "NULL")
        nodeDelay = kv.decodeString("nodeDelay", "NULL")

        binding?.nodeNameText?.text = nodeName
        binding?.inSpeedText?.text = "--"
        binding?.outSpeedText?.text = "--"
        binding?.nodeIconImage?.let { view ->
            nodeIcon?.let { viewModel.setFlag(view, it) }
        }
        nodeName?.let { name ->
            if (MyApplication.vpnStatus == VpnState.ConnectionState.CONNECTED) {
                viewModel.setNode(name, "", true)
            } else {
                viewModel.setNode(name, "", false)
            }
        }
        if (!AdSwitchChecker.isEnabled(AdPlacement.AdPosition.NATIVE_HOME)) {
            binding?.adContainer?.visibility = View.GONE
            binding?.nativeTemplate?.visibility = View.GONE
        }
    }

    /**
     * Shows a loaded, not yet shown native ad in the home template and starts the refresh timer.
     * When no such ad is ready, a native load is requested instead, and onAdLoaded calls back
     * here. Nothing happens while a connect is pending, while an ad is already shown, or while an
     * interstitial is up.
     */
    private fun showNativeAd() {
        // Falls back to the application context, so an ad can still be picked while the fragment
        // is detached.
        var ctx = context
        if (ctx == null) {
            ctx = MyApplication.applicationContext
        }
        if (ctx != null) {
            if (isConnectPending) {
                return
            }
            if (!isNativeShown && !isInterstitialShowing) {
                val adEntry = viewModel.showNativeAds(ctx)
                val nativeAd = adEntry?.nativeAd?.getAd()
                if (adEntry != null && nativeAd != null && !isNativeShown) {
                    if (adEntry.nativeAd?.isLoaded() == true) {
                        if (adEntry.nativeAd?.isShown() == false) {
                            binding?.let { b ->
                                b.nativeTemplate?.let { templateView ->
                                    b.adContainer?.visibility = View.VISIBLE
                                    binding?.nativeTemplate?.visibility = View.VISIBLE
                                    // Marking the ad as shown before binding keeps a second call
                                    // from showing it again.
                                    adEntry.nativeAd?.markShown(AdPlacement.AdPosition.NATIVE_HOME)
                                    val ad = adEntry.nativeAd?.getAd()
                                    // Style type 2 is used when the ad reports none.
                                    val styleType = adEntry.nativeAd?.getStyleType() ?: 2
                                    val style = NativeTemplateStyle.Builder().build()
                                    style.setStyleId(styleType)
                                    style.setCornerRadius(5)
                                    templateView.setStyles(style)
                                    templateView.setNativeAd(ad)
                                    isNativeShown = true
                                    val timer = adRefreshTimer
                                    // The timer is built by initTimers on demand when onCreate's
                                    // call did not produce one.
                                    if (timer == null) {
                                        initTimers()
                                        adRefreshTimer?.start()
                                    } else {
                                        timer.start()
                                    }
                                    binding?.scrollView?.isSmoothScrollingEnabled = true
                                    // Scrolls to the bottom so the newly shown ad comes into view.
                                    binding?.scrollView?.fullScroll(View.FOCUS_DOWN)
                                }
                            }
                            return
                        }
                    }
                }
                AdManager.getInstance().loadAd(AdPlacement.AdType.NATIVE)
            }
        }
    }

    /**
     * Clears the splash-screen flags once the home screen is attached. onStart repeats the same
     * two calls.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        SplashFragment.setSplashShowing(false)
        SplashFragment.setSplashAdShowing(false)
    }

    /**
     * initTimers runs here, before onActivityCreated and any connect path can touch timeOutTimer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.dTag("ADS_F_HOME", "onCreate")
        isNativeShown = false
        initTimers()

        // Registered with this fragment as lifecycle owner, so the back handling applies only
        // while the fragment's lifecycle is started.
        activity?.onBackPressedDispatcher?.addCallback(this, backPressedCallback)
    }

    private lateinit var msgReceiver: MsgReceiver
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A new receiver is registered each time the view is created. onDestroyView unregisters
        // it, so the two calls stay paired.
        msgReceiver = MsgReceiver()
        val filter = IntentFilter()
        filter.addAction("home_fragment_broadcast")
        filter.addAction("connect_time_broadcast")
        filter.addAction("home_fragment_broadcast_stop")
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)

        // 注册广播
        context?.let {
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering the custom actions. The
            // receiver is unregistered in onDestroyView.
            ContextCompat.registerReceiver(it, msgReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        // Observers are attached before the view is returned, so the first status emission already
        // styles the new views.
        observeViewModel(binding)
        LogUtils.dTag("ADS_F_HOME", "onCreateView")
        // Pushes the current status so the observer draws the initial state.
        viewModel.refreshStatus()
        return binding?.root
    }

    /**
     * The "!!" throws if loadingViewShow has never been given a value.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("id", connectionId)
        outState.putString("nodeName", nodeName)
        outState.putString("nodeIcon", nodeIcon)
        outState.putBoolean(
            "show_loading",
            viewModel.loadingViewShow.value!!
        )
        super.onSaveInstanceState(outState)
    }

    /**
     * Each return to the screen reloads the node and tries to show a native ad.
     */
    override fun onResume() {
        super.onResume()
        refreshNodeInfo()
        MyApplication.isForeground = false
        showNativeAd()
    }

    /**
     * Binds the LiveData to the given binding. The timer text is read from
     * VpnState.connectTimeText, not from the emitted value. The status observer switches between
     * the connected, connecting and disconnected icons.
     */
    fun observeViewModel(chanel: FragmentHomeBinding?) {
        chanel?.lifecycleOwner = this

        // These observers have empty bodies and only keep their LiveData observed.
        viewModel.loadingViewShow.observe(viewLifecycleOwner) { }
        viewModel.loadingViewShow.observe(viewLifecycleOwner) { }
        viewModel.disconnectShow().observe(viewLifecycleOwner) { }
        viewModel.autoSelected().observe(viewLifecycleOwner) { }

        viewModel.connectTimeLiveData.observe(viewLifecycleOwner) {
            if (!"".equals(VpnState.connectTimeText, ignoreCase = true)) {
                val timeString = String.format(Locale.US, "%s", VpnState.connectTimeText)
                // Skips an empty time string and the text "null", so the label keeps its last
                // value.
                if (!TextUtils.isEmpty(timeString) && !"null".equals(timeString, ignoreCase = true)) {
                    chanel?.timeText?.text = timeString
                }
            }
        }

        // The LiveData returned by refreshStatus is observed here, and each status value picks
        // which icons are shown.
        viewModel.refreshStatus().observe(viewLifecycleOwner) { connState ->
            when (connState) {
                VpnState.ConnectionState.CONNECTED -> {
                    chanel?.statusIcon?.visibility = View.VISIBLE
                    chanel?.statusIcon?.setImageResource(R.drawable.c1)
                    chanel?.loadingIcon?.visibility = View.GONE
                    chanel?.tipIcon?.visibility = View.GONE
                    LogUtils.dTag("HOME_AIM_", HomeState.current().toString())
                }

                VpnState.ConnectionState.CONNECTING -> {
                    chanel?.statusIcon?.visibility = View.INVISIBLE
                    chanel?.loadingIcon?.visibility = View.VISIBLE
                    chanel?.tipIcon?.visibility = View.GONE
                    LogUtils.dTag("HOME_AIM_", HomeState.current().toString())
                }

                VpnState.ConnectionState.DISCONNECTED -> {
                    chanel?.statusIcon?.visibility = View.VISIBLE
                    chanel?.statusIcon?.setImageResource(R.drawable.c3)
                    // The disconnected state also resets the timer label.
                    chanel?.timeText?.text = "00:00:00"
                    chanel?.loadingIcon?.visibility = View.GONE
                    chanel?.tipIcon?.visibility = View.VISIBLE
                    LogUtils.dTag("HOME_AIM_", HomeState.current().toString())
                }

                VpnState.ConnectionState.DISCONNECTING -> {
                    chanel?.statusIcon?.visibility = View.INVISIBLE
                    LogUtils.dTag("HOME_AIM_", HomeState.current().toString())
                }

                else -> {}
            }
        }
    }

    override fun onPause() {
        super.onPause()
        MyApplication.isForeground = false
    }

    /**
     * Handles the three custom actions and the system-dialog close. Its methods run on the main
     * thread, since no handler was given at registration.
     */
    inner class MsgReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            when (action) {
                "home_fragment_broadcast" -> {
                    // Only broadcast_type 1 cancels the connection. Any other value, or a missing
                    // extra, is ignored.
                    if (intent.getIntExtra("broadcast_type", 0) == 1) {
                        cancelConnection()
                    }
                }

                "android.intent.action.CLOSE_SYSTEM_DIALOGS" -> {
                    // The "homekey" reason cancels a connect that is still in progress. The cast
                    // requires the host activity to be MainActivity.
                    if (intent.getStringExtra("reason") == "homekey") {
                        if (MyApplication.vpnStatus == VpnState.ConnectionState.CONNECTING) {
                            cancelConnection()
                        }
                        if (activity != null) {
                            (activity as MainActivity).onHomePressed()
                        }
                    }
                }

                "home_fragment_broadcast_stop" -> {
                    // stopConnecting leaves the status alone, so DISCONNECTED is set here and
                    // pushed to the observer.
                    stopConnecting(true)
                    MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED
                    viewModel.refreshStatus()
                }

                "connect_time_broadcast" -> {
                    // Updates the connect time and then refreshes the time display.
                    viewModel.updateConnectTime()
                    viewModel.refreshTime()
                }
            }
        }
    }

    /**
     * Undoes what onCreateView and onActivityCreated registered. The try absorbs the
     * IllegalArgumentException that unregisterReceiver throws for a receiver that is not
     * registered.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        try {
            context?.unregisterReceiver(msgReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Removing the listeners here stops state and byte-count callbacks from reaching a
        // fragment whose view is gone.
        VpnStatus.removeStateListener(this)
        VpnStatus.removeByteCountListener(this)
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds only when the service connection completed. A bind that never connected is not
        // unbound here.
        if (vpnService != null) {
            activity?.unbindService(serviceConnection)
        }
    }

    /**
     * An ErrorActivity flag forces a fresh connect, and the later checks still run after it. A
     * back flag shows the back-slot ad unless connecting. A choose flag switches nodes, asking
     * first when connected. Any other event shows the ad unless connecting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(messageEvent: MessageEvent) {
        val position = AdPlacement.AdPosition.INNER_BACK
        val isBack = messageEvent.getBooleanMessage(position)
        val isChoose = messageEvent.getBooleanMessage(ChooseActivity::class.java)
        if (messageEvent.getBooleanMessage(ErrorActivity::class.java)) {
            // No return follows, so the same event can also trigger the ad or node-switch branches
            // below.
            connectOrDisconnect(true)
        }
        if (isBack) {
            if (MyApplication.vpnStatus != VpnState.ConnectionState.CONNECTING) {
                viewModel.showInnerAd(this, position = position, closedSelf = false)
            }
            return
        }
        if (isChoose) {
            LogUtils.dTag("OP_STATUS", "----onActivity回调")
            if (MyApplication.vpnStatus == VpnState.ConnectionState.CONNECTED) {
                viewModel.showInnerAd(this, position = position, closedSelf = false)
                context?.let {
                    // asks whether to stop the running VPN and switch to the chosen node
                    val anyLayer = per.goweii.anylayer.AnyLayer.dialog(it).contentView(R.layout.b9)
                    anyLayer.cancelableOnTouchOutside(true)
                    anyLayer.cancelableOnClickKeyBack(true)
                    anyLayer.backgroundColorRes(R.color.cc)
                    // On confirm, the cached pick is copied into "connection_data" and the UI is
                    // refreshed. canConnect is re-enabled and refreshConnect requests a new config
                    // through connectOrDisconnect(true), without stopping the running tunnel
                    // first.
                    anyLayer.onClick({ _, _ ->
                        val kv = MMKV.mmkvWithID("connection_data")
                        val cache = MMKV.mmkvWithID("connection_data_cache")
                        kv.encode("id", cache.decodeString("id"))
                        kv.encode("nodeName", cache.decodeString("nodeName"))
                        kv.encode("nodeIcon", cache.decodeString("nodeIcon"))
                        kv.encode("nodeIp", cache.decodeString("nodeIp"))
                        activity?.runOnUiThread {
                            viewModel.setNode(nodeName, "", false)
                            refreshNodeInfo()
                        }
                        timeOutTimer.cancel()
                        canConnect = true
                        refreshConnect()
                        anyLayer.dismiss()
                    }, R.id.rg)
                    anyLayer.onClick({ _, _ -> anyLayer.dismiss() }, R.id.qm)
                    anyLayer.show()
                }
            } else {
                // Not connected, so the newly chosen node is loaded at once and connected without
                // a dialog, subject to refreshConnect's 1500 ms throttle.
                val kv = MMKV.mmkvWithID("connection_data")
                connectionId = kv.decodeString("id", "")
                nodeName = kv.decodeString("nodeName", "NULL")
                nodeIcon = kv.decodeString("nodeIcon", "NULL")
                viewModel.setNode(nodeName, "", false)
                timeOutTimer.cancel()
                refreshConnect()
            }
        } else if (MyApplication.vpnStatus != VpnState.ConnectionState.CONNECTING) {
            viewModel.showInnerAd(this, position = position, closedSelf = false)
        }
    }

    /**
     * EventBus delivers each MessageEvent to both subscriber methods. This one only reacts to the
     * splash flag by reloading the node panel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshData(messageEvent: MessageEvent) {
        if (messageEvent.getBooleanMessage(SplashFragment::class.java)) {
            refreshNodeInfo()
        }
    }

    override fun onStart() {
        super.onStart()
        SplashFragment.setSplashShowing(false)
        SplashFragment.setSplashAdShowing(false)
    }

    /**
     * Left empty.
     */
    override fun setConnectedVPN(uuid: String?) {}

    // show 广告展示
    override fun onAdShowed(adCachePosition: AdPlacement.AdCachePosition, position: AdPlacement.AdPosition, type: AdPlacement.AdType) {
        super.onAdShowed(adCachePosition, position, type)
        LogUtils.dTag("ADS_HOME_", adCachePosition.name + "--广告展示--" + type)

        Handler(Looper.getMainLooper()).postDelayed({
        }, 2000L)
    }

    // loades 加載
    override fun onAdLoaded(adCachePosition: AdPlacement.AdCachePosition, position: AdPlacement.AdPosition, type: AdPlacement.AdType) {
        super.onAdLoaded(adCachePosition, position, type)
        LogUtils.dTag("ADS_HOME_", adCachePosition.name + "--广告加載--" + type)
        // A finished native load shows at once unless one is already on screen, which closes the
        // load loop started by showNativeAd.
        if (type == AdPlacement.AdType.NATIVE && !isNativeShown) {
            showNativeAd()
        }
    }

    override fun onAdClosed(adCachePosition: AdPlacement.AdCachePosition, position: AdPlacement.AdPosition, type: AdPlacement.AdType) {
        super.onAdClosed(adCachePosition, position, type)
        // Clears the flag that AdState set, so showNativeAd stops skipping.
        if (type == AdPlacement.AdType.INTERSTITIAL) {
            isInterstitialShowing = false
        }
    }

    // 广告點擊
    override fun onAdClicked(adCachePosition: AdPlacement.AdCachePosition, position: AdPlacement.AdPosition, type: AdPlacement.AdType) {
        super.onAdClicked(adCachePosition, position, type)
        LogUtils.dTag("ADS_HOME_", adCachePosition.name + "--广告點擊--" + type)
        // After a click, isNativeShown is cleared so the next showNativeAd call replaces the
        // clicked ad.
        if (type == AdPlacement.AdType.NATIVE) {
            isNativeShown = false
        }
    }
}
