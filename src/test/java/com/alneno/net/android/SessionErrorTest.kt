/*
 * Tests ErrorActivity under Robolectric. open builds the screen with EXTRA_SHOW_TYPE, which picks
 * the title: h4 when true, session_error_title when false. The first three tests tap rt, qn and
 * j6. They check the posted event, the started chooser, the result code, finishing and
 * MyApplication.vpnStatus after the lifecycle ends. The last test waits for the stored ad
 * settings, loads a native home ad while connected and again while disconnected, and checks which
 * cached ad is shown.
 */
package com.alneno.net.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.alneno.lib4main.bean.MessageEvent
import com.alneno.net.android.activity.ChooseActivity
import com.alneno.net.android.activity.ErrorActivity
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.AdCacheManager
import unnamed.AdManager
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdPosition
import unnamed.AdPlacement.AdType
import unnamed.VpnState.ConnectionState

@RunWith(RobolectricTestRunner::class)
class SessionErrorTest {
    /**
     * Collects MessageEvents for one test; it is registered and unregistered inside that test.
     */
    class Catcher {
        val events = mutableListOf<MessageEvent>()
        @Subscribe fun on(event: MessageEvent) { events += event }
    }

    private fun open(cancelled: Boolean) = Robolectric.buildActivity(
        ErrorActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), ErrorActivity::class.java)
            .putExtra(ErrorActivity.EXTRA_SHOW_TYPE, cancelled)
    ).setup()

    @Test
    fun reconnectPostsTheRetryEventAndKeepsTheStatus() {
        val catcher = Catcher()
        EventBus.getDefault().register(catcher)
        MyApplication.vpnStatus = ConnectionState.CONNECTING
        val controller = open(cancelled = true)
        val activity = controller.get()
        assertEquals(activity.getString(R.string.h4), activity.binding!!.titleText.text.toString())
        activity.findViewById<TextView>(R.id.rt).performClick()
        // Unregistered before the assertions, so a failing assertion does not leave it subscribed
        // for later tests.
        EventBus.getDefault().unregister(catcher)
        // single() fails on zero or several events, so exactly one retry event must have been
        // posted.
        assertTrue(catcher.events.single().getBooleanMessage(ErrorActivity::class.java))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // Status is read after destroy, showing that neither the tap nor the teardown resets
        // CONNECTING.
        controller.pause().stop().destroy()
        assertEquals(ConnectionState.CONNECTING, MyApplication.vpnStatus)
    }

    @Test
    fun chooseOpensTheChooserAndClosesThisScreen() {
        val activity = open(cancelled = false).get()
        assertEquals(activity.getString(R.string.session_error_title), activity.binding!!.titleText.text.toString())
        activity.findViewById<TextView>(R.id.qn).performClick()
        assertEquals(ChooseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeFinishesAndMarksDisconnected() {
        MyApplication.vpnStatus = ConnectionState.CONNECTING
        val controller = open(cancelled = false)
        controller.get().findViewById<android.view.View>(R.id.j6).performClick()
        assertTrue(controller.get().isFinishing)
        // Unlike reconnect, close leaves vpnStatus DISCONNECTED once the activity is destroyed.
        controller.pause().stop().destroy()
        assertEquals(ConnectionState.DISCONNECTED, MyApplication.vpnStatus)
    }

    @Test
    fun cachedNativeAdIsRenderedOnceAndALaterLoadLeavesItInPlace() {
        // The ad settings are loaded on an IO thread at start.
        while (MMKV.mmkvWithID("position_admob_ads_settings").decodeString(AdPosition.keyOf(7)) == null) Thread.sleep(20)
        // Starts from an empty ad cache, so only the loads below fill it.
        AdCacheManager.clear()
        MyApplication.vpnStatus = ConnectionState.CONNECTED
        // Loaded while connected, the native home ad is expected in the NATIVE4C cache slot; the
        // same load while disconnected goes to NATIVE4DC.
        AdManager.getInstance().loadAd(AdType.NATIVE, AdPosition.NATIVE_HOME, ApplicationProvider.getApplicationContext())
        shadowOf(Looper.getMainLooper()).idle()
        val connected = AdCacheManager.get(AdCachePosition.NATIVE4C)!!.nativeAd!!
        // Opening the screen is expected to render the cached connected ad.
        open(cancelled = false)
        assertTrue(connected.isShown())
        MyApplication.vpnStatus = ConnectionState.DISCONNECTED
        AdManager.getInstance().loadAd(AdType.NATIVE, AdPosition.NATIVE_HOME, ApplicationProvider.getApplicationContext())
        shadowOf(Looper.getMainLooper()).idle()
        // The later ad stays unshown, because the screen keeps the one it already rendered.
        assertFalse(AdCacheManager.get(AdCachePosition.NATIVE4DC)!!.nativeAd!!.isShown())
        // the two loads above; the screen itself asked for no other ad
        assertEquals(2, ShadowLog.getLogsForTag("ADS_REPORT").count { it.msg.contains("request -- ") })
    }
}
