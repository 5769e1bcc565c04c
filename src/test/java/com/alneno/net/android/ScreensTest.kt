/*
 * Runs the app's screens under Robolectric against a BackendServer on a local port: splash and
 * privacy on start, the node chooser with its ping test and sorting, the geo-IP screen, the About
 * panel and the web screen. Much of the state lives in process-wide statics, such as the VpnState
 * lists, MyApplication.vpnStatus, ChooseActivity's sort mode and speed-test flag, and the
 * ApiConfig URLs. setUp resets these before each test, and tearDown takes down every MainActivity,
 * the server and the request queue. One EventSink collects every MessageEvent posted on EventBus.
 * Work on real threads is awaited with waitFor, which also moves the main looper's virtual clock
 * forward.
 */
package com.alneno.net.android

import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.alneno.lib4main.bean.MessageEvent
import com.alneno.lib4main.bean.ServerInfo
import com.alneno.net.android.activity.AboutActivity
import com.alneno.net.android.activity.ChooseActivity
import com.alneno.net.android.activity.LocalsActivity
import com.alneno.net.android.activity.MainActivity
import com.alneno.net.android.activity.PrivacyActivity
import com.alneno.net.android.activity.WebActivity
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.core.OpenVPNService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.AdPlacement
import unnamed.ApiConfig
import unnamed.DeviceInfo
import unnamed.PeersInfoStore
import unnamed.RequestQueueHolder
import unnamed.VpnConnectViewModel
import unnamed.VpnState
import java.time.Duration

/** Start/privacy, chooser, locals, about and web screens, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Collects every MessageEvent. The list is synchronized because EventBus by default calls a
     * subscriber on the posting thread, which may be a background thread.
     */
    class EventSink {
        val events: MutableList<MessageEvent> = java.util.Collections.synchronizedList(ArrayList())

        @Subscribe
        fun on(event: MessageEvent) {
            events.add(event)
        }
    }

    private lateinit var ctx: Context
    private lateinit var server: BackendServer
    private val sink = EventSink()
    /**
     * Holds each MainActivity controller from startApp, so tearDown can run pause, stop and
     * destroy on it.
     */
    private val apps = ArrayList<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        ctx = ApplicationProvider.getApplicationContext()
        // Port 0 lets the server take any free port, which is read back through server.port.
        server = BackendServer.start(0)
        ApiConfig.baseUrl = "http://127.0.0.1:${server.port}"
        // Geo-IP requests go to the same server, where the locals test counts them under /geoip/.
        ApiConfig.geoIpUrl = ApiConfig.baseUrl
        // These statics survive between tests in the same process, so each one is reset to an
        // empty or default value here.
        MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED
        VpnState.serverList = ArrayList()
        VpnState.defaultServerList = ArrayList()
        VpnState.sortedServerList = ArrayList()
        ChooseActivity.sortMode = ChooseActivity.SortMode.DEFAULT
        ChooseActivity.speedTestRunning = false
        EventBus.getDefault().register(sink)
    }

    @After
    fun tearDown() {
        apps.forEach { it.pause().stop().destroy() }
        EventBus.getDefault().unregister(sink)
        server.stop()
        RequestQueueHolder.release()
    }

    /**
     * Moves the main looper's virtual clock forward by ms and runs every task due by then; with 0
     * it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets background work (Volley, ping pool) run while the main looper's clock moves on by step ms a round. */
    private fun waitFor(what: String, step: Long = 0, cond: () -> Boolean) {
        // Allows 20 s of wall-clock time. cond is checked once more after the loop, so the
        // assertion names what was awaited when time runs out.
        val end = System.currentTimeMillis() + 20_000
        while (!cond() && System.currentTimeMillis() < end) {
            idle(step)
            // The short real sleep gives background threads time to post their results, which the
            // next idle then delivers.
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what", cond())
    }

    /**
     * Null when the nav controller has no current destination yet.
     */
    private fun destination(main: MainActivity) =
        (main.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController.currentDestination?.id

    /** A device has been up for a while: the About tap window reads SystemClock.uptimeMillis. */
    private fun openAbout(): AboutActivity {
        idle(60_000)
        return Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    }

    private fun startApp(): MainActivity {
        // The OpenVPN stand-in's control binder answers the home screen's bindService.
        val vpn = Robolectric.buildService(OpenVPNService::class.java).create().get()
        shadowOf(ctx as Application).setComponentNameAndServiceForBindService(
            ComponentName(ctx, OpenVPNService::class.java), vpn.onBind(Intent("de.blinkt.openvpn.START_SERVICE")))
        // Started as Android starts it: the launcher's intent, in the manifest's Application.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        // Fails early if the launcher entry or the Application class in the manifest no longer
        // matches what the tests expect.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(ctx is MyApplication)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().also { apps.add(it) }.get()
    }

    /**
     * Works depth-first: a ViewGroup yields the texts of all descendants in child order, a
     * TextView yields its text, and any other view yields nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    private fun openChooser(): ChooseActivity {
        val choose = Robolectric.buildActivity(ChooseActivity::class.java).setup().get()
        waitFor("node list") {
            // Expects four rows from the backend listing and the gm view hidden; polling without a
            // step only runs looper tasks that are already due.
            ChooseActivity.getAdapter(choose).itemCount == 4 && choose.findViewById<View>(R.id.gm).visibility == View.GONE
        }
        return choose
    }

    private fun tapRow(choose: ChooseActivity, position: Int) {
        // Rows are tapped only after any ping test ends. The idle lets pending layout run so the
        // view holder exists; otherwise findViewHolderForAdapterPosition returns null and !!
        // throws.
        waitFor("no speed test") { !ChooseActivity.speedTestRunning }
        idle()
        choose.findViewById<RecyclerView>(R.id.g0).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun firstStartShowsPrivacyAcceptGoesHomeAndLaterStartsSkipIt() {
        // Forces the privacy route on this start.
        PeersInfoStore.setShowPrivacy(true)
        val main = startApp()
        assertEquals(R.id.splash, destination(main))
        println("start: splash shown")
        // After 1.1 s of looper time, the splash is expected to have started PrivacyActivity.
        idle(1100)
        assertEquals(PrivacyActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        println("start: privacy screen opened")

        // Robolectric only records the started intent, so the privacy screen is built separately
        // here.
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        // Tapping d1 is expected to finish the screen and post a PrivacyActivity MessageEvent,
        // after which MainActivity moves to the home destination jr.
        privacy.findViewById<View>(R.id.d1).performClick()
        assertFalse(PeersInfoStore.isPrivacyAccepted())
        assertTrue(privacy.isFinishing)
        assertTrue(sink.events.any { it.getBooleanMessage(PrivacyActivity::class.java) })
        waitFor("home", 500) { destination(main) == R.id.jr }
        waitFor("node name", 500) { main.findViewById<TextView>(R.id.node_name_text).text.isNotEmpty() }
        println("start: home shows node " + main.findViewById<TextView>(R.id.node_name_text).text)

        // A second MainActivity in the same process is expected to reach home without starting any
        // other activity, skipping the privacy step.
        val again = startApp()
        waitFor("home on a later start", 500) { destination(again) == R.id.jr }
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun rejectingPrivacyStoresNothing() {
        PeersInfoStore.setShowPrivacy(true)
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        // Tapping j7 is expected to leave the screen open and post no PrivacyActivity event.
        privacy.findViewById<View>(R.id.j7).performClick()
        idle()
        // reject only clears the ads: the screen stays and the choice stays open
        assertFalse(privacy.isFinishing)
        assertTrue(PeersInfoStore.isPrivacyAccepted())
        assertFalse(sink.events.any { it.getBooleanMessage(PrivacyActivity::class.java) })
    }

    @Test
    fun chooserListComesFromBackendThenFromItsStoredCopy() {
        openChooser()
        assertEquals(1, server.count("/internet/platform/mobile/release1/nodepoint/getListing"))
        assertTrue(PeersInfoStore.loadServerJson(ctx).contains("127.0.0.5"))

        // With the in-memory list emptied and the server down, the second chooser can only fill
        // its rows from the stored JSON.
        VpnState.serverList = ArrayList()
        server.stop()
        val again = openChooser()
        assertEquals("Germany - Frankfurt", ChooseActivity.getServers(again).let { (it[1] as ServerInfo).nodeNames.en })
    }

    @Test
    fun tappedNodeIsSavedAndHomeShowsIt() {
        PeersInfoStore.setShowPrivacy(false)
        val main = startApp()
        waitFor("home", 500) { destination(main) == R.id.jr }
        waitFor("node name", 500) { main.findViewById<TextView>(R.id.node_name_text).text.isNotEmpty() }
        println("start: home shows node " + main.findViewById<TextView>(R.id.node_name_text).text)
        val choose = openChooser()
        // Row 1 is the Frankfurt node, which is expected in the connection_data store with id 102,
        // icon de and address 127.0.0.3.
        tapRow(choose, 1)

        val data = MMKV.mmkvWithID("connection_data")
        assertEquals("102", data.decodeString("id"))
        assertEquals("de", data.decodeString("nodeIcon"))
        assertEquals("127.0.0.3", data.decodeString("nodeIp"))
        assertTrue(choose.isFinishing)
        // The chooser finishes and posts a ChooseActivity event, after which the home screen's
        // view tree contains the node name.
        assertTrue(sink.events.any { it.getBooleanMessage(ChooseActivity::class.java) })
        waitFor("home shows the node", 500) { texts(main.window.decorView).contains("Germany - Frankfurt") }
    }

    @Test
    fun whileConnectedRefreshOffersDisconnectAndChoiceGoesToCache() {
        // While connected, refresh (i5) opens a dialog instead of starting the ping test. Its rg
        // button closes the dialog, sends the home_fragment_broadcast_stop broadcast and shows e5.
        MyApplication.vpnStatus = VpnState.ConnectionState.CONNECTED
        val choose = openChooser()
        choose.findViewById<View>(R.id.i5).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(ChooseActivity.speedTestRunning)
        dialog.findViewById<View>(R.id.rg).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(shadowOf(choose.application).broadcastIntents.any { it.action == "home_fragment_broadcast_stop" })
        assertEquals(View.VISIBLE, choose.findViewById<View>(R.id.e5).visibility)

        // A row tapped in that state is saved to connection_data_cache with id 103, leaving
        // connection_data without an id.
        tapRow(choose, 2)
        assertEquals("103", MMKV.mmkvWithID("connection_data_cache").decodeString("id"))
        assertNull(MMKV.mmkvWithID("connection_data").decodeString("id"))
    }

    @Test
    fun refreshRunsPingTestAndSortToggles() {
        val choose = openChooser()
        // 10001 = not measured yet; the test replaces it with a delay or the 10000 timeout
        VpnState.serverList.forEach { it.delay = 10001 }
        choose.findViewById<View>(R.id.i5).performClick()
        assertEquals(View.VISIBLE, choose.findViewById<View>(R.id.e5).visibility)
        waitFor("ping test", 100) { !ChooseActivity.speedTestRunning && choose.findViewById<View>(R.id.e5).visibility == View.GONE }
        // Every placeholder delay was replaced, the default list keeps the serverList order, and
        // the adapter holds the defaultServerList object itself.
        assertTrue(VpnState.serverList.all { it.delay in 0..10000 })
        assertEquals(VpnState.serverList.map { it.id }, VpnState.defaultServerList.map { it.id })
        assertSame(VpnState.defaultServerList, ChooseActivity.getServers(choose))

        val sort = choose.findViewById<View>(R.id.i4)
        // Each tap of i4 flips sortMode and swaps the adapter's list between sortedServerList and
        // defaultServerList.
        sort.performClick()
        assertEquals(ChooseActivity.SortMode.SORTED, ChooseActivity.sortMode)
        assertSame(VpnState.sortedServerList, ChooseActivity.getServers(choose))
        sort.performClick()
        assertEquals(ChooseActivity.SortMode.DEFAULT, ChooseActivity.sortMode)
        assertSame(VpnState.defaultServerList, ChooseActivity.getServers(choose))
    }

    @Test
    fun storedListWithSpeedTestExtraRunsThePingTestAndClosingReleasesThePool() {
        openChooser()
        // Emptying serverList makes this second chooser load the stored copy. With the
        // run_speed_test extra it is expected to ping all four nodes without a refresh tap.
        VpnState.serverList = ArrayList()
        val controller = Robolectric.buildActivity(ChooseActivity::class.java,
            Intent(ctx, ChooseActivity::class.java).putExtra("run_speed_test", true)).setup()
        waitFor("ping test", 100) { VpnState.defaultServerList.size == 4 && !ChooseActivity.speedTestRunning }
        controller.pause().stop().destroy()
        // Destroying the chooser shuts its ping thread pool down.
        assertTrue(controller.get().threadPool.isShutdown)
    }

    @Test
    fun homePingOfMoreNodesThanThePoolQueueHoldsMeasuresEveryNode() {
        VpnState.serverList = (1..200).map { ServerInfo().apply { id = "$it"; nodeIp = "127.0.0.1"; delay = 10001 } }.toMutableList()
        VpnConnectViewModel().pingPeersIfLoaded()
        waitFor("pings", 100) { !VpnState.isPinging && VpnState.sortedServerList.size == 200 }
        assertTrue(VpnState.serverList.all { it.delay in 0..10000 })
    }

    @Test
    fun sortByDelayPutsTimeoutsLast() {
        val choose = openChooser()
        // Delays 10000, 35, 10000, 12 must come out as 12, 35, 10000, 10000: ascending, with the
        // 10000 timeouts at the end.
        VpnState.sortedServerList = listOf(10000, 35, 10000, 12).mapIndexed { i, d ->
            ServerInfo().apply { id = "$i"; delay = d }
        }.toMutableList()
        choose.sortServersByDelay()
        assertEquals(listOf(12, 35, 10000, 10000), VpnState.sortedServerList.map { it.delay })
    }

    @Test
    fun localsShowsGeoIpRefreshesAndPostsBackOnLeave() {
        val locals = Robolectric.buildActivity(LocalsActivity::class.java).setup().get()
        val ip = locals.findViewById<TextView>(R.id.r6)
        // The server's geo-IP answer is expected to fill the IP field, then city, country, region,
        // latitude and longitude.
        waitFor("geo-IP") { ip.text.toString() == "127.0.0.1" }
        assertEquals(
            listOf("San Jose", "United States", "California", "37.3382", "-121.8863"),
            listOf(R.id.qo, R.id.qr, R.id.rl, R.id.r8, R.id.r_).map { locals.findViewById<TextView>(it).text.toString() }
        )
        assertEquals(View.VISIBLE, locals.findViewById<View>(R.id.ih).visibility)
        // The web view loads a maps URL centred on the reported latitude and longitude at zoom 12.
        assertEquals(
            "https://www.google.com/maps/@?api=1&map_action=map&center=37.3382,-121.8863&zoom=12",
            shadowOf(locals.webView).lastLoadedUrl
        )

        // The refresh button must cause exactly one more /geoip/ request.
        val before = server.count("/geoip/")
        locals.findViewById<View>(R.id.locals_refresh).performClick()
        waitFor("refresh") { server.count("/geoip/") == before + 1 }

        // j6 is expected to finish the screen and post an AdPosition.INNER_BACK event.
        locals.findViewById<View>(R.id.j6).performClick()
        assertTrue(locals.isFinishing)
        assertTrue(sink.events.any { it.getBooleanMessage(AdPlacement.AdPosition.INNER_BACK) })
    }

    @Test
    fun aboutShowsVersionCopiesDeviceInfoAndFiveTapsRevealPanel() {
        val about = openAbout()
        assertEquals("V1.0.0", about.findViewById<TextView>(R.id.s1).text.toString())
        // qq copies DeviceInfo.describe to the clipboard as its first item.
        about.findViewById<View>(R.id.qq).performClick()
        val clip = (about.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(DeviceInfo.describe(about), clip.getItemAt(0).text.toString())

        val logo = about.findViewById<View>(R.id.id)
        val panel = about.findViewById<View>(R.id.dr)
        // Five taps at the same clock time fall inside the window, so the panel shows and r5 holds
        // the same device description.
        repeat(5) { logo.performClick() }
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(DeviceInfo.describe(about), about.findViewById<TextView>(R.id.r5).text.toString())
    }

    @Test
    fun fiveTapsCountOnlyWithinTwoSeconds() {
        // Tap times come from the looper clock, so the idle calls below set the spacing between
        // taps.
        val about = openAbout()
        val logo = about.findViewById<View>(R.id.id)
        val panel = about.findViewById<View>(R.id.dr)
        repeat(5) { idle(600); logo.performClick() } // five taps over 2.4 s
        assertEquals(View.GONE, panel.visibility)
        idle(100)
        logo.performClick() // the last five now span 1.9 s
        assertEquals(View.VISIBLE, panel.visibility)
    }

    @Test
    fun webLoadsThePageNamedByIntentUrl() {
        // Points to a page on the local server, passed in the intent_url extra.
        val url = "http://127.0.0.1:${server.port}/Help.html"
        val web = Robolectric.buildActivity(
            WebActivity::class.java, Intent(ctx, WebActivity::class.java).putExtra("intent_url", url)
        ).setup().get()
        assertEquals(url, shadowOf(web.webView).lastLoadedUrl)
        // The web view is placed inside the sl container.
        assertSame(web.findViewById<View>(R.id.sl), web.webView.parent)
    }
}
