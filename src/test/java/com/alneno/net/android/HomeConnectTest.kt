/*
 * Runs MainActivity under Robolectric against a local BackendServer and an OpenVPNService whose
 * control binder is registered for bindService. setUp marks the VPN as disconnected with consent
 * already given and stores node 101 as the selection. Each test first calls openHome to reach the
 * home destination. It then taps views, moves the main looper's clock with idle(ms) to reach
 * timers such as the 60 s connect watchdog, and reads results from MyApplication.vpnStatus, MMKV,
 * started activities, broadcasts, dialogs, toasts and notifications. tearDown destroys the
 * activity, stops the server and releases the request queue.
 */
package com.alneno.net.android

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.alneno.net.android.activity.AboutActivity
import com.alneno.net.android.activity.ChooseActivity
import com.alneno.net.android.activity.ConnectReportsActivity
import com.alneno.net.android.activity.ErrorActivity
import com.alneno.net.android.activity.MainActivity
import com.alneno.net.android.activity.WebActivity
import com.alneno.net.android.fragment.HomeFragment
import com.alneno.net.android.service.BaseVPNService
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import unnamed.ApiConfig
import unnamed.DeviceInfo
import unnamed.PeersInfoStore
import unnamed.RequestQueueHolder
import unnamed.VpnState.ConnectionState
import java.time.Duration
import java.util.Locale

/** Home screen jobs: connect/disconnect, error paths, drawer, back, notifications. */
@RunWith(RobolectricTestRunner::class)
class HomeConnectTest {

    private lateinit var ctx: Application
    private lateinit var server: BackendServer
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Reads the activity of the controller openHome created; every test calls openHome first, and
     * tearDown depends on that too.
     */
    private val main get() = controller.get()
    // Intents of the activities started so far.
    private val started = ArrayList<Intent>()

    @Before
    fun setUp() {
        ctx = ApplicationProvider.getApplicationContext()
        server = BackendServer.start(0)
        ApiConfig.baseUrl = "http://127.0.0.1:${server.port}"
        ApiConfig.geoIpUrl = ApiConfig.baseUrl
        MyApplication.vpnStatus = ConnectionState.DISCONNECTED
        PeersInfoStore.setShowPrivacy(false)
        ShadowVpnService.setPrepareResult(null) // VPN consent already given
        val node = MMKV.mmkvWithID("connection_data")
        node.encode("id", "101")
        node.encode("nodeName", "United States - New York")
        node.encode("nodeIcon", "us")
        // The OpenVPN stand-in's control binder answers the home screen's bindService.
        val vpn = Robolectric.buildService(OpenVPNService::class.java).create().get()
        shadowOf(ctx).setComponentNameAndServiceForBindService(
            ComponentName(ctx, OpenVPNService::class.java), vpn.onBind(Intent("de.blinkt.openvpn.START_SERVICE")))
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server.stop()
        RequestQueueHolder.release()
    }

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due; with 0 it only runs
     * what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * With step 0 this only drains the looper; a positive step also advances the clock, so
     * timer-driven conditions can be reached. The real-time cap is 20 s.
     */
    private fun waitFor(what: String, step: Long = 0, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond() && System.currentTimeMillis() < end) {
            idle(step)
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what", cond())
    }

    /** Starts the app; the splash goes on to home. */
    private fun openHome(): HomeFragment {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        // The splash moves on by itself, so the clock is advanced in 500 ms steps until navigation
        // reaches the home destination R.id.jr; a further second of clock then passes before the
        // fragment is returned.
        waitFor("home", 500) { host.navController.currentDestination?.id == R.id.jr }
        idle(1000)
        return host.childFragmentManager.primaryNavigationFragment as HomeFragment
    }

    /**
     * Defaults to the connect button; idle() afterwards runs the work the click posted.
     */
    private fun tap(id: Int = R.id.connect_button) {
        main.findViewById<View>(id).performClick()
        idle()
    }

    private fun startedNow(): List<String> {
        // Drained intents come newest first, so the batch is reversed before being appended;
        // started then keeps launch order across calls. Each intent maps to its class name, else
        // its action (the share chooser), else its text.
        started.addAll(generateSequence { shadowOf(main).nextStartedActivity }.toList().reversed()) // newest comes first
        return started.map { it.component?.className ?: it.action ?: it.toString() }
    }

    /**
     * Collects the text of every TextView in the tree, depth first, for checking toasts and
     * dialogs.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    private fun timeText() = main.findViewById<TextView>(R.id.time_text).text.toString()

    /**
     * The drawable resource the status icon was set from, compared with R.drawable.c1 and c3.
     */
    private fun statusIcon() = shadowOf(main.findViewById<ImageView>(R.id.status_icon).drawable).createdFromResId

    /**
     * Whether any broadcast with this action has been sent on the app context so far.
     */
    private fun sent(action: String) = shadowOf(ctx).broadcastIntents.any { it.action == action }

    @Test
    fun tapConnectsWithConsentShowsTimerAndReportThenTapDisconnects() {
        val consent = Intent("android.net.vpn.CONSENT")
        // A non-null prepare result means consent is needed, so the tap must launch this intent
        // for a result.
        ShadowVpnService.setPrepareResult(consent)
        openHome()
        // BaseVPNService, as Android would run it once the view model starts it.
        Robolectric.buildService(BaseVPNService::class.java).create()
        tap()
        assertEquals(ConnectionState.CONNECTING, MyApplication.vpnStatus)
        waitFor("consent request") { shadowOf(main).peekNextStartedActivityForResult()?.intent === consent }
        ShadowVpnService.setPrepareResult(null)
        // The prepare result is cleared first, so returning RESULT_OK lets the connect go ahead.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null)
        idle()

        // The profile named WALA connects to the selected node's address, which is also stored as
        // serverIp.
        val profile = ProfileManager.getInstance(ctx).getProfileByName("WALA")
        assertEquals("127.0.0.2", profile.mConnections[0].mServerName)
        assertEquals("127.0.0.2", MMKV.mmkvWithID("connection_data").decodeString("serverIp"))
        assertTrue(generateSequence { shadowOf(ctx).nextStartedService }
            .any { it.component?.className == BaseVPNService::class.java.name })
        // One second of clock is enough for the engine's state to reach CONNECTED.
        idle(1000)
        assertEquals(ConnectionState.CONNECTED, MyApplication.vpnStatus)
        // The watchdog finishes the connect once fewer than 15 of its 60 s remain.
        idle(46_000)
        assertTrue(sent("update_connect_info_broadcast"))
        idle(3000)
        assertEquals(R.drawable.c1, statusIcon())
        // The timer is in hh:mm:ss form and no longer zero after three more seconds.
        assertTrue(timeText(), timeText().matches(Regex("00:00:\\d\\d")) && timeText() != "00:00:00")
        assertTrue(startedNow().contains(ConnectReportsActivity::class.java.name))
        // Notification 10012, posted while disconnected, is gone once connected.
        assertNull(shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(10012))

        // A second tap disconnects: connect_stop is broadcast, the timer resets and the icon turns
        // to c3.
        tap()
        idle(500)
        assertEquals(ConnectionState.DISCONNECTED, MyApplication.vpnStatus)
        assertTrue(sent("connect_stop"))
        assertEquals("00:00:00", timeText())
        assertEquals(R.drawable.c3, statusIcon())
    }

    @Test
    fun stopBeforeTheWatchdogFinishesTheConnectLeavesTheButtonWorking() {
        openHome()
        tap()
        // The clock moves in 100 ms steps just until CONNECTED, well before the watchdog would
        // finish the connect.
        waitFor("tunnel up", 100) { MyApplication.vpnStatus == ConnectionState.CONNECTED }
        // The stop broadcast arrives early. A further tap must then start a new connect, which
        // shows the button is not stuck.
        ctx.sendBroadcast(Intent("home_fragment_broadcast_stop"))
        idle()
        assertEquals(ConnectionState.DISCONNECTED, MyApplication.vpnStatus)
        tap()
        assertEquals(ConnectionState.CONNECTING, MyApplication.vpnStatus)
    }

    @Test
    fun recreatedHomeViewHasOneBroadcastReceiver() {
        val home = openHome()
        val receivers = { shadowOf(ctx).registeredReceivers.count { it.broadcastReceiver is HomeFragment.MsgReceiver } }
        assertEquals(1, receivers())
        // Detach and attach recreate the fragment's view; the count staying at 1 shows no second
        // receiver was added.
        home.parentFragmentManager.beginTransaction().detach(home).commitNow()
        home.parentFragmentManager.beginTransaction().attach(home).commitNow()
        assertEquals(1, receivers())
    }

    @Test
    fun blockedCountryShowsRegionDialogUnlessDeviceIsWhiteListed() {
        openHome()
        val settings = MMKV.mmkvWithID("vpn_settings")
        // The device's locale country, lowercased, is the second entry in the block list.
        settings.encode("block_country", "xx," + Locale.getDefault().country.lowercase())
        tap()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).contains(ctx.getString(R.string.home_region_blocked)))
        // The dialog's R.id.rg button closes it, and the VPN stays disconnected.
        dialog.findViewById<View>(R.id.rg).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(ConnectionState.DISCONNECTED, MyApplication.vpnStatus)

        // Listing this device's unique id in block_white lifts the country block for it.
        settings.encode("block_white", "other," + DeviceInfo.getUniqueId(ctx))
        idle(600)
        tap()
        assertEquals(ConnectionState.CONNECTING, MyApplication.vpnStatus)
    }

    @Test
    fun failedConfigRequestOpensErrorScreen() {
        openHome()
        MMKV.mmkvWithID("connection_data").encode("id", "999") // the backend knows no such node
        tap()
        // An unknown node id leads to the error screen and back to DISCONNECTED.
        waitFor("error screen") { startedNow().contains(ErrorActivity::class.java.name) }
        assertEquals(ConnectionState.DISCONNECTED, MyApplication.vpnStatus)

        started.clear()
        server.stop() // backend not reachable
        idle(600)
        // The same result is expected when the backend cannot be reached at all.
        tap()
        waitFor("error screen") { startedNow().contains(ErrorActivity::class.java.name) }
        assertEquals(ConnectionState.DISCONNECTED, MyApplication.vpnStatus)
    }

    @Test
    fun noConnectedStateWithin60SecondsOpensErrorScreen() {
        val home = openHome()
        VpnStatus.removeStateListener(home) // the engine's states no longer reach the home screen
        tap()
        waitFor("config") { HomeFragment.vpnConfig?.contains("remote 127.0.0.2") == true }
        // At 59 s no error screen has opened; two more seconds pass the 60 s limit and open it,
        // with the state back to DISCONNECTED.
        idle(59_000)
        assertFalse(startedNow().contains(ErrorActivity::class.java.name))
        idle(2000)
        assertTrue(startedNow().contains(ErrorActivity::class.java.name))
        assertEquals(ConnectionState.DISCONNECTED, MyApplication.vpnStatus)
    }

    @Test
    fun drawerItemsOpenTheirScreensAndCloseCloses() {
        openHome()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Robolectric draws no frames: the drawer's slide is stepped here as drawing would.
        val settle = { repeat(80) { idle(16); drawer.computeScroll() } }
        tap(R.id.menu_button)
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Five items tapped in a row produce five launches in order: choose with run_speed_test,
        // the share chooser carrying R.string.ir, privacy and help pages, and about.
        listOf(R.id.speed_test_item, R.id.share_item, R.id.privacy_item, R.id.help_item, R.id.about_item).forEach { tap(it) }
        settle() // each item closes the drawer after 500 ms
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        startedNow()
        assertEquals(listOf(ChooseActivity::class.java.name, Intent.ACTION_CHOOSER, WebActivity::class.java.name,
            WebActivity::class.java.name, AboutActivity::class.java.name), started.map { it.component?.className ?: it.action })
        assertTrue(started[0].getBooleanExtra("run_speed_test", false))
        val share = started[1].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(ctx.getString(R.string.ir), share.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(started[2].getStringExtra("intent_url")!!.endsWith("/PrivacyPolicy.html"))
        assertTrue(started[3].getStringExtra("intent_url")!!.endsWith("/Help.html"))

        tap(R.id.menu_button)
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        tap(R.id.close_button)
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun backTwiceExitsAfterAToast() {
        openHome()
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        // The first back press only shows the toast and leaves the activity running.
        assertTrue(texts(ShadowToast.getLatestToast().view!!).contains("Click Back again to exit the app"))
        assertFalse(main.isFinishing)
        // After one second of clock, a second back press finishes the activity.
        idle(1000)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun homePostsNodeAndSelectServerNotifications() {
        openHome()
        val notifications = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // Notification 10011 is titled with the stored node's name, and 10012 is posted as well.
        val node = notifications.getNotification(10011)
        assertEquals("United States - New York", node.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notifications.getNotification(10012) != null)
    }
}
