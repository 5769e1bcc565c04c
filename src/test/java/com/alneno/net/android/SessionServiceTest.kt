/*
 * Robolectric tests of the session counter in BaseVPNService. Each test seeds an auto-disconnect
 * limit and baseline traffic, then starts the count by broadcast. It then advances the main looper
 * clock and checks the time text, traffic deltas and status that VpnState and MyApplication
 * expose. The tests cover the one-minute auto-disconnect, stopping the count, the disconnect alarm
 * and toggling the count with repeated broadcasts.
 */
package com.alneno.net.android

import android.app.AlarmManager
import android.app.Notification
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alneno.net.android.service.BaseVPNService
import com.tencent.mmkv.MMKV
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats
import unnamed.VpnState
import unnamed.VpnState.ConnectionState

@RunWith(RobolectricTestRunner::class)
class SessionServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Advances the looper clock, running every task due by then; the default of 0 runs only the
     * tasks already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Starts the service and the session counter as HomeViewModel.startCounter does. */
    private fun startSession(minutes: Int): BaseVPNService {
        MMKV.mmkvWithID("vpn_settings").encode("auto_disconnect_time", minutes)
        // Later totals of 3048 and 1524 give deltas of 3048−1000=2048 and 1524−500=1024.
        ShadowTrafficStats.setTotalRxBytes(1000)
        ShadowTrafficStats.setTotalTxBytes(500)
        val service = Robolectric.buildService(BaseVPNService::class.java).create().get()
        MyApplication.vpnStatus = ConnectionState.CONNECTED
        app.sendBroadcast(Intent("update_connect_info_broadcast").putExtra("connect_type", 0))
        idle()
        return service
    }

    @Test
    fun countsTimeAndTrafficEachSecondAndDisconnectsAtTheLimit() {
        val service = startSession(1)
        assertEquals(10011, shadowOf(service).lastForegroundNotificationId)
        assertEquals(app.getString(R.string.iz),
            shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        ShadowTrafficStats.setTotalRxBytes(3048)
        ShadowTrafficStats.setTotalTxBytes(1524)
        idle(58)
        // The first tick comes at start, so 58 s later 59 ticks are counted; not yet at 1 minute.
        assertEquals("00:00:59", VpnState.connectTimeText)
        assertEquals("00h 00m 59s", VpnState.connectTimeDetail)
        assertEquals(2048L, VpnState.rxDelta)
        assertEquals(1024L, VpnState.txDelta)
        // There is one connect_time_broadcast per tick, so the count matches the 59 seconds shown.
        assertEquals(59, shadowOf(app).broadcastIntents.count { it.action == "connect_time_broadcast" })
        assertEquals(ConnectionState.CONNECTED, MyApplication.vpnStatus)

        // The 60th tick reaches the one-minute limit: the status becomes DISCONNECTED, the
        // counters reset and the service stops itself.
        idle(1)
        assertEquals(ConnectionState.DISCONNECTED, MyApplication.vpnStatus)
        assertEquals("00:00", VpnState.connectTimeText)
        assertEquals(0L, VpnState.elapsedMillis)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == "home_fragment_broadcast" && it.getIntExtra("broadcast_type", 0) == 1
        })
    }

    @Test
    fun connectStopEndsTheCountAndTheAlarmDisconnects() {
        startSession(5)
        app.sendBroadcast(Intent("connect_stop"))
        idle(3)
        // Three idled seconds leave the first tick's value, so connect_stop ended the count while
        // the connection stays CONNECTED.
        assertEquals("00:00:01", VpnState.connectTimeText)
        assertEquals(ConnectionState.CONNECTED, MyApplication.vpnStatus)

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Sending the next scheduled alarm's PendingIntent at once must disconnect without the 5
        // minutes passing.
        val alarm = alarms.peekNextScheduledAlarm()
        assertNotNull(alarm)
        alarm!!.operation!!.send()
        idle()
        assertEquals(ConnectionState.DISCONNECTED, MyApplication.vpnStatus)
    }

    @Test
    fun updateBroadcastTogglesTheCountOffAndOnAgainAndOnlyThisAppReachesIt() {
        startSession(5)
        val receiver = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is BaseVPNService.MsgReceiver }
        // The receiver must be registered as not exported, so broadcasts from other apps can't
        // reach it.
        assertTrue(receiver.flags and Context.RECEIVER_NOT_EXPORTED != 0)
        idle(4)
        assertEquals("00:00:05", VpnState.connectTimeText)
        app.sendBroadcast(Intent("update_connect_info_broadcast"))
        idle(2)
        // The second update broadcast stopped the count, so two more seconds leave it at 00:00:05.
        assertEquals("00:00:05", VpnState.connectTimeText)
        app.sendBroadcast(Intent("update_connect_info_broadcast"))
        idle(1)
        // The third broadcast restarts from zero: its first tick plus one idled second gives
        // 00:00:02.
        assertEquals("00:00:02", VpnState.connectTimeText)
    }
}
