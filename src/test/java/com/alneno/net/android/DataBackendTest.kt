/*
 * A fresh local BackendServer is started for each test on a free port, with baseUrl and geoIpUrl
 * pointed at it. setUp also clears the access token and hooks a finished-listener onto the shared
 * request queue that records every completed URL. Each test starts a job (node list, app config,
 * install-info upload, access token, ad price or geo-IP) and then polls with waitFor, idling the
 * main looper, until a callback fires or finishedCount shows the request has ended. After that it
 * checks what landed in MMKV, DiskCache, PeersInfoStore or VpnState. Stopping the server midway
 * turns later requests into connection errors, so the tests can tell unreachable-server handling
 * apart from non-200 answers.
 */
package com.alneno.net.android

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.alneno.lib4main.bean.LocalInfo
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.ApiConfig
import unnamed.DiskCache
import unnamed.NodeListViewModel
import unnamed.NodeListViewModel.ResultListener
import unnamed.ApiClient
import unnamed.PeersInfoStore
import unnamed.RequestQueueHolder
import unnamed.VpnState
import java.net.InetSocketAddress
import java.util.Collections

/** The app's backend jobs against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class DataBackendTest {

    private lateinit var ctx: Context
    /**
     * The install-info test replaces this with a second server after stopping the first; tearDown
     * stops whichever one is current.
     */
    private lateinit var server: BackendServer
    // URLs of the requests the app's queue has finished (success or error).
    private val finished: MutableList<String> = Collections.synchronizedList(ArrayList())

    @Before
    fun setUp() {
        ctx = ApplicationProvider.getApplicationContext()
        // as on a device (Robolectric leaves it unset)
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "8f2c1e0d9a7b6c54")
        // Port 0 makes the system pick a free port, which is read back through server.port.
        server = BackendServer.start(0)
        pointAt(server.port)
        // A non-empty app id; the non-200 test clears it to make the server answer with a failing
        // state.
        ApiConfig.applianceId = "com.alneno.net.android"
        // The default that the install-info test reads for vpn_upload_tag when no value is stored.
        ApiConfig.uploadFlag = true
        // tokenInfo is process-wide, so a token from an earlier test could otherwise satisfy or
        // break the token assertions.
        VpnState.tokenInfo = null
        // Every request on the shared queue, successful or failed, adds its URL to finished once
        // done; finishedCount relies on this to detect failed requests too.
        RequestQueueHolder.getInstance(ctx).getQueue().addRequestFinishedListener<Any> { finished.add(it.url) }
    }

    @After
    fun tearDown() {
        server.stop()
        // Releases the shared queue after each test, once the server is down.
        RequestQueueHolder.release()
    }

    /**
     * Base and geo-IP URLs both go to the same server, so geo-IP lookups are answered locally as
     * well.
     */
    private fun pointAt(port: Int) {
        ApiConfig.baseUrl = "http://127.0.0.1:$port"
        ApiConfig.geoIpUrl = ApiConfig.baseUrl
    }

    /** Stops the server; later requests fail with a refused connection. */
    private fun serverDown() = server.stop()

    /**
     * Polls for up to 15 s, idling the main looper and sleeping 10 ms per round. The condition is
     * asserted once more at the end so a timeout names what was awaited.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what", cond())
    }

    /**
     * Iterating a synchronizedList must hold its lock, because the queue's listener may add URLs
     * from another thread during the count.
     */
    private fun finishedCount(path: String) = synchronized(finished) { finished.count { it.contains(path) } }

    /**
     * Runs one loadServerList on a new view model and blocks until it reports; waitFor fails the
     * test instead of returning null.
     */
    private fun loadNodes(): ResultListener.ResultCode? {
        var result: ResultListener.ResultCode? = null
        NodeListViewModel().loadServerList(object : ResultListener {
            override fun onResult(code: ResultListener.ResultCode) {
                result = code
            }
        })
        waitFor("node list") { result != null }
        return result
    }

    @Test
    fun splashNodeListIsFetchedCachedAndSelected() {
        // With no cached list the first load asks the server. Node 101 becomes the stored
        // selection, with its English name, icon and address 127.0.0.2.
        assertEquals(ResultListener.ResultCode.SUCCESS, loadNodes())
        val data = MMKV.mmkvWithID("connection_data")
        assertEquals("101", data.decodeString("id"))
        assertEquals("United States - New York", data.decodeString("nodeName"))
        assertEquals("us", data.decodeString("nodeIcon"))
        assertEquals("127.0.0.2", data.decodeString("nodeIp"))
        // ping of the loopback node, off the caller's thread: a number, or "NA" where no ping can run
        waitFor("node delay") { data.decodeString("nodeDelay") != null }
        assertTrue(data.decodeString("nodeDelay")!!.matches(Regex("NA|\\d+")))
        // All four nodes from the answer are kept in VpnState.
        assertEquals(4, VpnState.serverList.size)
        // the chooser's stored copy
        assertTrue(PeersInfoStore.loadServerJson(ctx).contains("\"nodeIp\":\"127.0.0.5\""))
        // This DiskCache entry is what later loads use while it is still valid.
        assertTrue(DiskCache.get(ctx).getString("save_last_time_peers_info_json") != null)

        // Within 30 minutes the cached list is used, without the server, and the saved node is kept.
        serverDown()
        // With the server stopped and id 103 stored, the node fields must switch to 103's name and
        // icon straight after the call, with no wait, so the cached list is applied synchronously.
        data.encode("id", "103")
        NodeListViewModel().loadServerList(object : ResultListener {
            override fun onResult(code: ResultListener.ResultCode) {}
        })
        assertEquals("Japan - Tokyo", data.decodeString("nodeName"))
        assertEquals("jp", data.decodeString("nodeIcon"))
    }

    @Test
    fun cachedListAnswersAtOnceWithoutWaitingForThePingAndAShorterListResetsTheSelection() {
        val data = MMKV.mmkvWithID("connection_data")
        // Id 104 is stored in advance; it is still selected after the load, showing that an id
        // present in the list survives.
        data.encode("id", "104")
        val model = NodeListViewModel()
        var result: ResultListener.ResultCode? = null
        val listener = object : ResultListener {
            override fun onResult(code: ResultListener.ResultCode) { result = code }
        }
        model.loadServerList(listener)
        // Waits for both the result and the ping, so the nodeDelay check after the next load
        // starts from a known state.
        waitFor("node list") { result != null && data.decodeString("nodeDelay") != null }
        assertEquals("104", data.decodeString("id"))

        // Replaces the cached list with a single node, 201, with a lifetime of 30 * 60, so the
        // next load reads it instead of the server.
        DiskCache.get(ctx).put("save_last_time_peers_info_json", "{\"state\":200,\"news\":[{\"id\":\"201\"," +
            "\"nodeNames\":{\"en\":\"France - Paris\"},\"enSimpleName\":\"fr\",\"nodeIp\":\"127.0.0.6\"}]}", 30 * 60)
        // Removing nodeDelay means its later reappearance proves a new ping ran.
        data.remove("nodeDelay")
        result = null
        model.loadServerList(listener)
        // The result is set straight after the call, while nodeDelay is still null, so the cached
        // path answers before its ping completes.
        assertEquals(ResultListener.ResultCode.SUCCESS, result)
        assertNull(data.decodeString("nodeDelay"))
        // The stored id 104 is missing from the one-node list, so the selection falls to 201.
        assertEquals("201", data.decodeString("id"))
        assertEquals("France - Paris", data.decodeString("nodeName"))
        waitFor("node delay") { data.decodeString("nodeDelay") != null }
    }

    @Test
    fun backendStateOtherThan200ChangesNothing() {
        ApiConfig.applianceId = "" // the stand-in answers state/status 400 without an app id
        assertEquals(ResultListener.ResultCode.SUCCESS, loadNodes())
        // A non-200 state still yields SUCCESS but stores nothing: no id, "NULL" from
        // PeersInfoStore and no disk cache entry.
        assertNull(MMKV.mmkvWithID("connection_data").decodeString("id"))
        assertEquals("NULL", PeersInfoStore.loadServerJson(ctx))
        assertNull(DiskCache.get(ctx).getString("save_last_time_peers_info_json"))

        // The app config answered with a non-200 state leaves block_country unset and the cached
        // config at "NULL".
        ApiClient.getInstance().loadAppConfig()
        waitFor("app config") { finishedCount("/appsconfig") == 1 }
        assertNull(MMKV.mmkvWithID("vpn_settings").decodeString("block_country"))
        assertEquals("NULL", PeersInfoStore.getCachedConfig())

        serverDown()
        // An unreachable server gives ERROR, unlike the non-200 answer above, which gave SUCCESS.
        assertEquals(ResultListener.ResultCode.ERROR, loadNodes())
    }

    @Test
    fun appConfigFillsSettingsAndStoredCopyIsAppliedOnFailure() {
        val settings = MMKV.mmkvWithID("vpn_settings")
        ApiClient.getInstance().loadAppConfig()
        waitFor("app config") { finishedCount("/appsconfig") == 1 }
        // Settings that the app config answer writes into vpn_settings; the empty block_white is
        // stored as an empty string, not left unset.
        assertEquals("cn,ir,kp", settings.decodeString("block_country"))
        assertEquals("", settings.decodeString("block_white"))
        assertEquals(60, settings.decodeInt("auto_disconnect_time", -1))
        assertEquals(20, settings.decodeInt("auto_refresh_ads_time", -1))
        assertEquals(5, settings.decodeInt("ad_click_limit", -1))
        assertEquals(30, settings.decodeInt("ad_impress_limit", -1))

        // Overwriting with 99 and then failing the request shows that the stored copy of the last
        // good config is written back: the value returns to 20.
        settings.encode("auto_refresh_ads_time", 99)
        serverDown()
        ApiClient.getInstance().loadAppConfig()
        // The second finished /appsconfig entry is the failed request.
        waitFor("failed app config") { finishedCount("/appsconfig") == 2 }
        assertEquals(20, settings.decodeInt("auto_refresh_ads_time", -1))
    }

    @Test
    fun installInfoIsUploadedUntilItSucceedsThenNoMore() {
        // vpn_upload_tag defaults to uploadFlag (true); true means the upload is still pending.
        val tag = { MMKV.defaultMMKV().decodeBool("vpn_upload_tag", ApiConfig.uploadFlag) }
        serverDown()
        ApiClient.getInstance().collectIds()
        waitFor("failed upload") { finishedCount("/installinfo") == 1 }
        // A failed upload leaves the tag set, so the next collectIds tries again.
        assertTrue(tag())

        // A new server on a new port; pointAt is needed because the old URL's port is closed.
        server = BackendServer.start(0)
        pointAt(server.port)
        ApiClient.getInstance().collectIds()
        waitFor("upload") { finishedCount("/installinfo") == 2 }
        // A successful upload clears the tag, and the server saw exactly one install-info request.
        assertFalse(tag())
        assertEquals(1, server.count("/center/dotcloud/app/v1/user/installinfo"))

        // With the tag cleared no request should finish, so instead of a condition the loop just
        // runs 1.5 s and the server count must still be 1.
        ApiClient.getInstance().collectIds()
        val end = System.currentTimeMillis() + 1_500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(1, server.count("/center/dotcloud/app/v1/user/installinfo"))
    }

    @Test
    fun accessTokenIsStoredAndCallbackTold() {
        var ready = false
        ApiClient.getInstance().fetchAccessTokenAsync(object : ApiClient.TokenCallback {
            override fun onTokenReady() { ready = true }
            override fun onTokenError() {}
        })
        waitFor("token") { ready }
        // The stored token is 64 characters long and its expiry lies in the future.
        assertEquals(64, VpnState.tokenInfo!!.accessToken.length)
        assertTrue(VpnState.tokenInfo!!.expireTime > System.currentTimeMillis())
    }

    @Test
    fun accessTokenFailureReachesOnTokenError() {
        serverDown()
        var error = false
        val callback = object : ApiClient.TokenCallback {
            override fun onTokenReady() {}
            override fun onTokenError() { error = true }
        }
        ApiClient.getInstance().fetchAccessTokenAsync(callback)
        waitFor("token error") { error }
        // A refused connection reaches onTokenError and stores no token.
        assertNull(VpnState.tokenInfo)

        // A token server that answers, but with a status other than 200
        val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path answers HTTP 200 with returnStatus 500 in the body, so the error must come
        // from the body's status, not the HTTP code.
        refusing.createContext("/") { ex ->
            val body = "{\"returnStatus\":500,\"message\":\"busy\"}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        refusing.start()
        pointAt(refusing.address.port)
        // Reset so the wait only passes on the second error.
        error = false
        ApiClient.getInstance().fetchAccessTokenAsync(callback)
        waitFor("token error on status 500") { error }
        refusing.stop(0)
        assertNull(VpnState.tokenInfo)
    }

    @Test
    fun adPriceIsReported() {
        // The test checks only that one request finished and that the server counted one hit on
        // the cost path.
        ApiClient.getInstance().reportAdPrice("ad-1", "127.0.0.9", "native", "USD", "1", "2500", "us")
        waitFor("price report") { finishedCount("/ipAddress/cost") == 1 }
        assertEquals(1, server.count("/middleground/paas/utility/v1/ipAddress/cost"))
    }

    @Test
    fun geoIpOfANodeAddress() {
        var info: LocalInfo? = null
        // Goes to geoIpUrl, which pointAt set to the local server; ip, country code, city and
        // latitude come back as strings.
        ApiClient.getInstance().fetchLocalInfoAsync("127.0.0.3", object : ApiClient.LocalInfoListener {
            override fun onLocalInfo(localInfo: LocalInfo) { info = localInfo }
        })
        waitFor("geo-ip") { info != null }
        val geo = info!!.localInfoFromMain
        assertEquals("127.0.0.3", geo.ip)
        assertEquals("de", geo.country_code)
        assertEquals("Frankfurt am Main", geo.city)
        assertEquals("50.1109", geo.latitude)
    }
}
