/*
 * Robolectric test of the connection report screen: node details seeded in the connection_data
 * MMKV store must show on ConnectReportsActivity as soon as it is set up. After BaseVPNService is
 * created and its count is started by broadcast, the ticks must refresh the elapsed time, the
 * traffic totals and both speeds from the faked TrafficStats counters.
 */
package com.alneno.net.android

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.alneno.net.android.activity.ConnectReportsActivity
import com.alneno.net.android.service.BaseVPNService
import com.tencent.mmkv.MMKV
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats
import unnamed.TrafficFormatter

@RunWith(RobolectricTestRunner::class)
class SessionReportTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun reportShowsNodeAndFollowsEachTick() {
        MMKV.mmkvWithID("connection_data").apply {
            encode("nodeName", "Node A")
            encode("nodeIcon", "us")
            encode("serverIp", "127.0.0.5")
            encode("nodeDelay", "42")
        }
        MMKV.mmkvWithID("vpn_settings").encode("auto_disconnect_time", 5)
        // Zero baselines make the later totals of 4096 and 2048 the whole download and upload of
        // the session.
        ShadowTrafficStats.setTotalRxBytes(0)
        ShadowTrafficStats.setTotalTxBytes(0)
        val activity = Robolectric.buildActivity(ConnectReportsActivity::class.java).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        val binding = activity.binding!!
        assertEquals("Node A", text(R.id.ru))
        assertEquals("127.0.0.5", binding.serverIpText.text.toString())
        assertEquals("42ms", binding.nodeDelayText.text.toString())
        // The label ends in %, which is dropped so the value can be range-checked rather than
        // matched exactly.
        val load = binding.loadPercentText.text.toString().removeSuffix("%").toInt()
        assertTrue(load in 3..47)

        // The session service ticks; each connect_time_broadcast refreshes the report.
        Robolectric.buildService(BaseVPNService::class.java).create()
        app.sendBroadcast(Intent("update_connect_info_broadcast"))
        // Runs the broadcast's receiver and the first tick before the counters change.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowTrafficStats.setTotalRxBytes(4096)
        ShadowTrafficStats.setTotalTxBytes(2048)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Three seconds: one tick when the count starts, plus one for each of the two idled
        // seconds.
        assertEquals("00h 00m 03s", text(R.id.qu))
        assertEquals(TrafficFormatter.formatTraffic(4096L), binding.downloadTrafficText.text.toString())
        assertEquals(TrafficFormatter.formatTraffic(2048L), binding.uploadTrafficText.text.toString())
        assertEquals(TrafficFormatter.formatSpeed(4096L), text(R.id.rn))
        assertEquals(TrafficFormatter.formatSpeed(2048L), text(R.id.rq))
    }
}
