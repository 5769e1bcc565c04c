/*
 * Exercises the ad layer under Robolectric: it loads interstitial and native ads into the cache,
 * picks the cache slot by VPN state, and covers showing, expiry, failed and frequency-capped
 * loads, clicks and revenue reporting. Before each test, setUp waits for the start-up settings
 * load to finish, empties the ad cache and attaches a listener. That listener turns every ad event
 * into one "STATE POSITION SLOT TYPE" string. Loads go through AdManager and are settled by idling
 * the main looper. Request, loaded and failure reports are counted from the ADS_REPORT log tag,
 * while MMKV stores and MyApplication.vpnStatus carry state between the app and the test.
 */
package com.alneno.net.android

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.alibaba.fastjson.JSON
import com.facebook.FacebookSdk
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import unnamed.AdCacheManager
import unnamed.AdEvent
import unnamed.AdEventHelper
import unnamed.AdListener
import unnamed.AdManager
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdPosition
import unnamed.AdPlacement.AdType
import unnamed.AdPositionConfig
import unnamed.AdSwitchChecker
import unnamed.AdsConfigManager
import unnamed.ApiConfig
import unnamed.NativeAdHolder
import unnamed.NativeAdWrapper
import unnamed.NativeTemplateStyle
import unnamed.TemplateView
import unnamed.VpnState
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AdLayerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val events = mutableListOf<String>()
    /**
     * Each event becomes one string, so assertions can check the exact state, position, cache slot
     * and type with events.contains.
     */
    private val listener = object : AdListener {
        override fun onAdEvent(state: AdEvent.Type, position: AdPosition, adCachePosition: AdCachePosition, type: AdType) {
            events += "$state $position $adCachePosition $type"
        }
    }

    /**
     * Each round checks the condition, drains the main looper and then sleeps 20 ms so background
     * threads such as the settings load can progress. The wait fails with "timed out" once 10 s
     * have passed.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * MMKV store holding one JSON AdPositionConfig per position, keyed by AdPosition.keyOf(n).
     */
    private fun settings() = MMKV.mmkvWithID("position_admob_ads_settings")

    /**
     * One idle after the request runs the callbacks posted to the main looper, so load results and
     * events are in place before the test asserts.
     */
    private fun load(type: AdType, position: AdPosition) {
        AdManager.getInstance().loadAd(type, position, app)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts ADS_REPORT log lines containing the word; the tests pass prefixes such as "request --
     * ", "loaded -- " and "failure -- ".
     */
    private fun reports(word: String) = ShadowLog.getLogsForTag("ADS_REPORT").count { it.msg.contains(word) }

    /**
     * Waits until adsInfoMap has seven entries and position 7's settings are stored, meaning
     * start-up has finished writing before the cache is touched.
     */
    @Before
    fun setUp() {
        // The app's start-up loads the ad settings on an IO thread.
        idleUntil { AdsConfigManager.getInstance().adsInfoMap.size == 7 && settings().decodeString(AdPosition.keyOf(7)) != null }
        // The cache is static state, so clearing it makes every test start with empty slots.
        AdCacheManager.clear()
        AdEventHelper.attach(listener)
        // DISCONNECTED selects the 4DC slots by default; tests that need the connected slots set
        // CONNECTED themselves.
        MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED
    }

    @After
    fun tearDown() {
        // Without this, a finished test's listener would keep collecting the next test's events.
        AdEventHelper.detach(listener)
    }

    @Test
    fun startUpInitsSdksStoresPositionSettingsAndRoutesUnitIds() {
        assertTrue(FacebookSdk.isInitialized())
        assertTrue(ShadowLog.getLogsForTag("MobileAds").isNotEmpty())
        val inner = JSON.parseObject(settings().decodeString(AdPosition.keyOf(3)), AdPositionConfig::class.java)
        assertEquals(AdType.INTERSTITIAL.code, inner.adType)
        assertTrue(AdSwitchChecker.isEnabled(AdPosition.NATIVE_HOME))
        assertFalse(AdSwitchChecker.isEnabled(AdPosition.NULL))
        val info = AdsConfigManager.getInstance().adsInfoMap
        // Keys 3 and 7 route to the connected slots (4C) and keys 1 and 6 to the disconnected ones
        // (4DC). The last assertion guards against both interstitial slots sharing one unit id,
        // which would hide a mix-up.
        assertEquals(info["3"]!!.adUnitId, AdCachePosition.INTERSTITIAL4C.adUnitId())
        assertEquals(info["1"]!!.adUnitId, AdCachePosition.INTERSTITIAL4DC.adUnitId())
        assertEquals(info["7"]!!.adUnitId, AdCachePosition.NATIVE4C.adUnitId())
        assertEquals(info["6"]!!.adUnitId, AdCachePosition.NATIVE4DC.adUnitId())
        assertTrue(AdCachePosition.INTERSTITIAL4C.adUnitId() != AdCachePosition.INTERSTITIAL4DC.adUnitId())
    }

    @Test
    fun interstitialGoesToCacheByVpnStateShowsAndClickLimitSwitchesPositionOff() {
        // A limit of 1 means a single tap on the shown ad is enough to switch its position off.
        MMKV.mmkvWithID("vpn_settings").encode("ad_click_limit", 1)
        MyApplication.vpnStatus = VpnState.ConnectionState.CONNECTED
        // Under CONNECTED only INTERSTITIAL4C is filled; the next assertion shows the disconnected
        // slot stays empty.
        load(AdType.INTERSTITIAL, AdPosition.INNER_CONNECTED)
        assertTrue(AdCacheManager.get(AdCachePosition.INTERSTITIAL4C)!!.interstitial!!.isReady())
        assertFalse(AdCacheManager.contains(AdCachePosition.INTERSTITIAL4DC))
        MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED
        // Under DISCONNECTED, even position NULL fills INTERSTITIAL4DC. Both slots then hold a
        // ready ad, which gives two request reports and two loaded reports.
        load(AdType.INTERSTITIAL, AdPosition.NULL)
        assertTrue(AdCacheManager.get(AdCachePosition.INTERSTITIAL4DC)!!.interstitial!!.isReady())
        assertTrue(events.contains("LOADED INNER_CONNECTED INTERSTITIAL4C INTERSTITIAL"))
        assertEquals(2, reports("request -- "))
        assertEquals(2, reports("loaded -- "))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdManager.getInstance().showAd(AdPosition.INNER_HOME_SPLASH, activity)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The connected-layer ad wins and is shown at the position it was shown for.
        assertTrue(events.contains("SHOWED INNER_HOME_SPLASH INTERSTITIAL4C INTERSTITIAL"))
        // Showing consumes the entry: the 4C slot is gone afterwards while 4DC keeps its ad.
        assertFalse(AdCacheManager.contains(AdCachePosition.INTERSTITIAL4C))
        // An impression is no click; a tap on the ad is, and it reaches ad_click_limit: the position is now off.
        assertTrue(AdSwitchChecker.isEnabled(AdPosition.INNER_HOME_SPLASH))
        (dialog.window!!.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
            .getChildAt(0).performClick()
        // Dismissing the dialog produces CLOSE for the position the ad was shown at; after that
        // the position's switch reads off.
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(events.contains("CLOSE INNER_HOME_SPLASH INTERSTITIAL4C INTERSTITIAL"))
        assertFalse(AdSwitchChecker.isEnabled(AdPosition.INNER_HOME_SPLASH))
        // The position is now disabled, so a second showAd opens no new dialog (the latest dialog
        // is still the first one) and leaves the 4DC ad unused and ready.
        AdManager.getInstance().showAd(AdPosition.INNER_HOME_SPLASH, activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertTrue(AdCacheManager.get(AdCachePosition.INTERSTITIAL4DC)!!.interstitial!!.isReady())
    }

    @Test
    fun expiredInterstitialIsDroppedAndReloaded() {
        load(AdType.INTERSTITIAL, AdPosition.NULL)
        val old = AdCacheManager.get(AdCachePosition.INTERSTITIAL4DC)!!.interstitial!!
        // Backdating loadedAt by twice EXPIRE_MILLIS makes the entry stale whatever the expiry
        // length is.
        old.loadedAt = Date(System.currentTimeMillis() - 2 * AdCacheManager.EXPIRE_MILLIS)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The stale ad is not shown: no dialog appears, and the slot ends up holding a different,
        // ready interstitial.
        AdManager.getInstance().showAd(AdPosition.INNER_BACK, activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        val fresh = AdCacheManager.get(AdCachePosition.INTERSTITIAL4DC)!!.interstitial!!
        assertNotSame(old, fresh)
        assertTrue(fresh.isReady())
    }

    @Test
    fun failedLoadDropsEntryReportsItAndNextShowReloads() {
        // Makes the next interstitial load fail with error code 3, "No fill.".
        InterstitialAd.failNextLoad(LoadAdError(3, "No fill.", LoadAdError.DOMAIN))
        load(AdType.INTERSTITIAL, AdPosition.INNER_DISCONNECT)
        // The failed load removes the slot's entry, emits FAILED for the requesting position and
        // writes exactly one failure report.
        assertFalse(AdCacheManager.contains(AdCachePosition.INTERSTITIAL4DC))
        assertTrue(events.contains("FAILED INNER_DISCONNECT INTERSTITIAL4DC INTERSTITIAL"))
        assertEquals(1, reports("failure -- "))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With the slot empty, showAd results in a new load, and the slot afterwards holds a ready
        // ad.
        AdManager.getInstance().showAd(AdPosition.INNER_DISCONNECT, activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AdCacheManager.get(AdCachePosition.INTERSTITIAL4DC)!!.interstitial!!.isReady())

        // This holder is loaded directly through NativeAdWrapper. The test expects the load to
        // fail, emit FAILED for NATIVE_HOME/NATIVE4DC, leave no cache entry and reset isLoading.
        val native = NativeAdHolder("", AdPosition.NATIVE_HOME, AdCachePosition.NATIVE4DC, false, "", "us", "")
        NativeAdWrapper(native).load(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(events.contains("FAILED NATIVE_HOME NATIVE4DC NATIVE"))
        assertFalse(AdCacheManager.contains(AdCachePosition.NATIVE4DC))
        assertFalse(native.isLoading)
    }

    @Test
    fun frequencyLimitErrorKeepsTheEntryAndHoldsBackLoads() {
        // Error code 1 with a frequency-cap message is handled unlike code 3: the entry stays
        // cached, is flagged isFrequencyLimited and is not loading.
        InterstitialAd.failNextLoad(LoadAdError(1, "Frequency cap reached.", LoadAdError.DOMAIN))
        load(AdType.INTERSTITIAL, AdPosition.INNER_BACK)
        val entry = AdCacheManager.get(AdCachePosition.INTERSTITIAL4DC)!!
        assertTrue(entry.interstitial!!.isFrequencyLimited)
        assertFalse(entry.interstitial!!.isLoading)
        // A second load for the same position reuses the same entry and sends no new request, so
        // the request report count stays at 1.
        load(AdType.INTERSTITIAL, AdPosition.INNER_BACK)
        assertSame(entry, AdCacheManager.get(AdCachePosition.INTERSTITIAL4DC))
        assertEquals(1, reports("request -- "))
    }

    @Test
    fun nativeAdLoadsShowsInTemplateAndCountsClick() {
        load(AdType.NATIVE, AdPosition.NATIVE_HOME)
        // The load ran under DISCONNECTED and filled only NATIVE4DC, so hasNativeAd answers true
        // for false and false for true.
        assertTrue(AdManager.getInstance().hasNativeAd(false))
        assertFalse(AdManager.getInstance().hasNativeAd(true))
        val holder = AdCacheManager.get(AdCachePosition.NATIVE4DC)!!.nativeAd!!
        assertTrue(events.contains("LOADED NATIVE_HOME NATIVE4DC NATIVE"))
        val view = TemplateView(app)
        view.setStyles(NativeTemplateStyle.Builder().build().apply { setStyleId(2); setCornerRadius(5) })
        // markShown records the display position: the later CLICK carries NATIVE_CONNECTED_REPORT
        // instead of the load position, and the holder stops being ready.
        holder.markShown(AdPosition.NATIVE_CONNECTED_REPORT)
        view.setNativeAd(holder.getAd())
        assertFalse(holder.isReady())
        // The template fills its headline view from the ad; the loaded ad's headline here is "Ad".
        assertEquals("Ad", view.findViewById<TextView>(R.id.ad_headline).text.toString())
        // Tapping the call-to-action emits CLICK and raises clickCount in position 7's stored
        // config, which reads 1 after this single click.
        view.findViewById<Button>(R.id.ad_call_to_action).performClick()
        assertTrue(events.contains("CLICK NATIVE_CONNECTED_REPORT NATIVE4DC NATIVE"))
        val config = JSON.parseObject(settings().decodeString(AdPosition.keyOf(7)), AdPositionConfig::class.java)
        assertEquals(1, config.clickCount)
    }

    @Test
    fun paidEventStoresRevenueReportsPriceForUsAndLogsPurchase() {
        // Port 0 lets the system choose a free port; baseUrl then sends the app's requests to it.
        val server = BackendServer.start(0)
        try {
            ApiConfig.baseUrl = "http://127.0.0.1:${server.port}"
            // Node fields for the connected session; with nodeIcon "us" the test expects a price
            // report to reach the server.
            MMKV.mmkvWithID("connection_data").apply {
                encode("nodeIcon", "us"); encode("serverIp", "127.0.0.8"); encode("nodeName", "United States")
            }
            MyApplication.vpnStatus = VpnState.ConnectionState.CONNECTED
            load(AdType.INTERSTITIAL, AdPosition.INNER_CONNECTED)
            val ad = AdCacheManager.get(AdCachePosition.INTERSTITIAL4C)!!.interstitial!!
            // Fires the paid-event listener by hand with 1,500,000 micros in USD. The ad keeps the
            // micros and currency, and the logged purchase reads 1.5 USD (1,500,000 / 1,000,000).
            ad.adObject!!.onPaidEventListener.onPaidEvent(AdValue(AdValue.PRECISE, "USD", 1_500_000))
            assertEquals(1_500_000L, ad.valueMicros)
            assertEquals("USD", ad.currencyCode)
            assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").any { it.msg.contains("1.5 USD") })
            // The price report is sent asynchronously, so the test waits until the server has
            // counted exactly one request on the cost path.
            idleUntil { server.count("/middleground/paas/utility/v1/ipAddress/cost") == 1 }
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop()
        }
    }
}
