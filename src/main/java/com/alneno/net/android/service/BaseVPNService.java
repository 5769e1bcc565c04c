/*
 * Runs the app's VPN foreground service, which counts connection time and traffic while connected
 * and tears the session down. A receiver registered in onCreate routes three actions: the update
 * action with connect_type 0 toggles the one-second counter, connect_stop cancels it, and the
 * alarm wake action calls stopVpn. Each tick writes formatted times and byte deltas into the
 * static VpnState fields and announces them with a connect_time broadcast. Auto-disconnect is
 * enforced twice, by an exact alarm set when counting starts and by a check on every tick, both
 * reading the same MMKV setting in minutes.
 */
package com.alneno.net.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.alneno.net.android.MyApplication;
import com.alneno.net.android.R;
import com.alneno.net.android.fragment.HomeFragment;
import com.tencent.mmkv.MMKV;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.NotificationHelper;
import unnamed.VpnState;

public class BaseVPNService extends VpnService {
    /**
     * A non-null value makes toggleTrafficTimer cancel rather than start; the connect_stop branch,
     * toggleTrafficTimer and onDestroy set it back to null after cancelling.
     */
    public CountDownTimer timer;
    public MsgReceiver msgReceiver;
    /**
     * Connection time counted by this service in milliseconds, grown by 1000 per tick rather than
     * read from a clock, and reset to 0 wherever the timer is cleared.
     */
    public long connectedMillis = 0;

    public final void stopVpn() {
        // Tells the home screen first, with type 1, limited to this package so only this app
        // receives it.
        Intent intent = new Intent("home_fragment_broadcast");
        intent.putExtra("broadcast_type", 1);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        MyApplication.isAdShowing = false;
        try {
            // If this throws RemoteException, the catch still marks the app uninitialized and
            // disconnected, so shared state does not stay connected.
            OpenVPNService.stopVpnWithoutBinding();
            if (HomeFragment.timeOutTimer != null) HomeFragment.timeOutTimer.cancel();
            MyApplication.isInitialized = false;
            if (timer != null) {
                timer.cancel();
            }
            MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED;
        } catch (RemoteException e) {
            e.printStackTrace();
            MyApplication.isInitialized = false;
            MyApplication.vpnStatus = VpnState.ConnectionState.DISCONNECTED;
            if (HomeFragment.timeOutTimer != null) HomeFragment.timeOutTimer.cancel();
        }
        // Shown times and the elapsed count are reset whichever branch ran above, so a later
        // connection displays from zero.
        VpnState.connectTimeText = "00:00";
        VpnState.connectTimeDetail = "00:00";
        VpnState.elapsedMillis = 0;
        try {
            Intent VPNIntent = new Intent(MyApplication.applicationContext, VpnService.class);
            MyApplication.applicationContext.stopService(VPNIntent);
            // stopSelf ends this service; failures in this block are only logged.
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Arms one wake-up alarm at now plus the auto_disconnect_time setting (default 5 minutes); its
     * broadcast reaches MsgReceiver, which calls stopVpn.
     */
    public void scheduleAutoDisconnect() {
        MMKV data = MMKV.mmkvWithID("vpn_settings");
        int autoDisconnectTime = data.decodeInt("auto_disconnect_time", 5);
        Intent intent = new Intent();
        intent.setAction("com.tamingtask.taming.ALARM_WAKE_ACTION");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 and an action-only intent make each call produce a matching
            // PendingIntent, so the cancel below removes any alarm set earlier before the new one
            // is armed.
            pendingIntent = (PendingIntent.getBroadcast(MyApplication.applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        } else {
            pendingIntent = (PendingIntent.getBroadcast(MyApplication.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        AlarmManager alarmManager = (AlarmManager) MyApplication.applicationContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Example: with the default 5, the alarm fires 5 * 60 * 1000 = 300000 ms after now.
        long disconnectTime = Calendar.getInstance().getTimeInMillis() + (autoDisconnectTime * 60 * 1000);
        LogUtils.dTag("TIME-TASK", "时间:" + disconnectTime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Exact and allowed during Doze on M and later, so the disconnect is not deferred;
            // older releases fall back to setExact or plain set.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, disconnectTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, disconnectTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, disconnectTime, pendingIntent);
        }
        LogUtils.dTag("TIME-TASK", "start:FINISH");
    }

    // Cancels a running timer; otherwise starts counting connection time and traffic.
    public final void toggleTrafficTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
                connectedMillis = 0;
                VpnState.txBaseline = 0;
                VpnState.rxBaseline = 0;
                return;
            }


            // Clears the flag the tick checks, then snapshots device-wide byte totals so each tick
            // reports only traffic since this start.
            VpnState.trafficStarted = false;
            VpnState.rxBaseline = TrafficStats.getTotalRxBytes();
            VpnState.txBaseline = TrafficStats.getTotalTxBytes();
            scheduleAutoDisconnect();
            // Runs for at most 24 hours with 1-second ticks; onFinish does nothing, so counting
            // simply stops at that point.
            timer = new CountDownTimer(TimeUnit.HOURS.toMillis(24), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Setting trafficStarted to true ends this counter at its next tick; the timer
                    // field is left non-null here.
                    if (VpnState.trafficStarted) {
                        this.cancel();
                        return;
                    }
                    connectedMillis += 1000;
                    // Hours wrap at 24 and minutes at 60; seconds are total seconds minus whole
                    // minutes. Example: 3725000 ms gives 1, 2 and 5, each passed through the
                    // R.string.j1 format.
                    VpnState.connectTimeText = String.format(Locale.ENGLISH, getString(R.string.j1), (connectedMillis / (1000 * 60 * 60) % 24)) + ":" + String.format(Locale.ENGLISH, getString(R.string.j1),
                            (TimeUnit.MILLISECONDS.toMinutes(connectedMillis) % 60)) + ":" + String.format(Locale.ENGLISH, getString(R.string.j1),
                            TimeUnit.MILLISECONDS.toSeconds(connectedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(connectedMillis)));
                    VpnState.connectTimeDetail = String.format(Locale.ENGLISH, getString(R.string.j1), (connectedMillis / (1000 * 60 * 60) % 24)) + "h " + String.format(Locale.ENGLISH, getString(R.string.j1),
                            (TimeUnit.MILLISECONDS.toMinutes(connectedMillis) % 60)) + "m " + String.format(Locale.ENGLISH, getString(R.string.j1),
                            TimeUnit.MILLISECONDS.toSeconds(connectedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(connectedMillis))) + "s";
                    VpnState.minutesText = String.format(Locale.ENGLISH, getString(R.string.j1),
                            (TimeUnit.MILLISECONDS.toMinutes(connectedMillis) % 60));
                    VpnState.secondsText = String.format(Locale.ENGLISH, getString(R.string.j1),
                            TimeUnit.MILLISECONDS.toSeconds(connectedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(connectedMillis)));

                    VpnState.elapsedMillis = connectedMillis;
                    MMKV data = MMKV.mmkvWithID("vpn_settings");
                    int autoDisconnectTime = data.decodeInt("auto_disconnect_time", 5);
                    // TrafficStats totals cover the whole device, so these deltas count all
                    // traffic since the baseline, not only the tunnel's.
                    VpnState.rxDelta = TrafficStats.getTotalRxBytes() - VpnState.rxBaseline;
                    VpnState.txDelta = TrafficStats.getTotalTxBytes() - VpnState.txBaseline;
                    Intent intent = new Intent("connect_time_broadcast");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    // Per-tick check of the same limit the alarm uses: with the default 5, stopVpn
                    // runs once 300 ticks have counted 300000 ms.
                    if (VpnState.elapsedMillis >= autoDisconnectTime * 60 * 1000) {
                        stopVpn();
                    }
                }

                @Override
                public void onFinish() {

                }
            }.start();
        } catch (Exception ignore) {

        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; control comes through the broadcasts MsgReceiver
        // handles.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later a started service must enter the foreground soon after it starts, so
            // notification id 10011 is posted at creation.
            startForeground(10011, NotificationHelper.createNotification(this, getString(R.string.iz), ""));
        }
        // Registered here and removed in onDestroy, so it lives exactly as long as the service;
        // not exported, so other apps cannot stop the session or toggle its count.
        msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_connect_info_broadcast");
        intentFilter.addAction("connect_stop");
        intentFilter.addAction("com.tamingtask.taming.ALARM_WAKE_ACTION");
        ContextCompat.registerReceiver(this, msgReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        try {
            if (msgReceiver != null) {
                // unregisterReceiver throws if the receiver is not registered; the catch lets
                // onDestroy go on to cancel the timer and call super.
                unregisterReceiver(msgReceiver);
            }
        } catch (Exception ignoredE) {
            ignoredE.printStackTrace();
        }
        // Cancelling here keeps ticks from writing VpnState and broadcasting after the service is
        // gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
            connectedMillis = 0;
        }
        super.onDestroy();
    }


    public class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // connect_stop only halts and resets the counter; unlike the alarm branch, it leaves
            // the VPN connection and the VpnState times as they are.
            if ("connect_stop".equals(intent.getAction())) {
                if (timer != null) {
                    timer.cancel();
                    connectedMillis = 0;
                    timer = null;
                }
            } else if ("com.tamingtask.taming.ALARM_WAKE_ACTION".equals(intent.getAction())) {
                new StringBuilder().append("--Action:").append(intent.getAction());
                stopVpn();
            } else {
                // Reached for update_connect_info_broadcast; a missing connect_type defaults to 0
                // and toggles, and any other value is ignored.
                int connectType = intent.getIntExtra("connect_type", 0);
                if (connectType == 0) {
                    toggleTrafficTimer();
                }
            }
        }

    }
}
