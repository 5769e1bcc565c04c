/*
 * Countdown that ticks each second and does nothing per tick; when time runs out it logs and
 * clears the shared HomeFragment.isNativeShown flag.
 */
package com.alneno.net.android.fragment

import android.os.CountDownTimer
import com.blankj.utilcode.util.LogUtils

class RefreshCountdownTimer(millisInFuture: Long) : CountDownTimer(millisInFuture, 1000) {
    override fun onTick(millisUntilFinished: Long) {}
    override fun onFinish() {
        LogUtils.dTag("ADS_MEM_TEST", "可以刷新--native_banner-admob")
        HomeFragment.isNativeShown = false
    }
}
