/*
 * Hosts the main layout and posts a notification on creation. It records the time of the first
 * resume in MMKV. On destroy, it signals a connection still in progress and then releases
 * RequestQueueHolder.
 */
package com.alneno.net.android.activity

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.alneno.net.android.MyApplication
import com.alneno.net.android.R
import com.tencent.mmkv.MMKV
import java.util.Calendar
import unnamed.NotificationHelper
import unnamed.RequestQueueHolder
import unnamed.VpnState

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a4)

        val notification = NotificationHelper.buildNotification(this)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // With a fixed ID, each onCreate replaces the same notification instead of adding another.
        notificationManager.notify(10012, notification);
    }

    override fun onResume() {
        super.onResume()
        val saveMMKV = MMKV.mmkvWithID("vpn_settings", 2)

        val calendar = Calendar.getInstance()
        val timeInMillis = calendar.timeInMillis
        // A value of 0 means no time is stored, so only the first resume writes the timestamp and
        // later resumes keep it.
        val setTime = saveMMKV.decodeLong("save_time_in_millis", 0)
        if (setTime == 0L) {
            saveMMKV.encode("save_time_in_millis", timeInMillis)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The broadcast with type 1 goes out only while the VPN is still connecting, and it is
        // sent before the release call.
        if (MyApplication.vpnStatus == VpnState.ConnectionState.CONNECTING) {
            sendBroadcast(Intent("home_fragment_broadcast").putExtra("broadcast_type", 1))
        }
        RequestQueueHolder.release()
    }

    // The home key sends the app to the background, as a back-press exit does.
    fun onHomePressed() {
        MyApplication.isForeground = false
    }
}
