package unnamed

import android.content.Context
import com.blankj.utilcode.util.LogUtils

/**
 * Records connection events of the home screen. Codes: 1 connected, 2 attempt cancelled while
 * connecting, 3 failed (with a reason), 4 disconnected by the user.
 */
class StatusReporter private constructor() {

    fun onPermissionGranted(context: Context) {
        LogUtils.dTag(TAG, "VPN permission granted")
    }

    fun report(context: Context, code: Int) {
        report(context, code, "")
    }

    fun report(context: Context, code: Int, reason: String) {
        LogUtils.dTag(TAG, "event $code $reason")
    }

    companion object {
        private const val TAG = "CONNECT_STATUS"
        private val instance = StatusReporter()

        fun getInstance(): StatusReporter = instance
    }
}
