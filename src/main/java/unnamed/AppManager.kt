package unnamed

import android.content.Context
import com.blankj.utilcode.util.LogUtils

/**
 * App start-up once the user is in (privacy accepted, node list or install info in) and the report of
 * each ad request, load and load failure (logged under tag ADS_REPORT). The Boolean of a report is the
 * loaders' flag: the ad was loaded while the VPN was connected.
 */
class AppManager private constructor() {

    companion object {
        private const val TAG = "ADS_REPORT"
        private val instance = AppManager()

        @JvmStatic
        fun getInstance(): AppManager = instance
    }

    @Volatile
    private var context: Context? = null

    /** Runs once; later calls do nothing. */
    @Synchronized
    fun init(context: Context) {
        if (this.context != null) return
        this.context = context.applicationContext
        LogUtils.dTag(TAG, "init")
    }

    fun start(context: Context) {
        init(context)
    }

    fun reportRequest(adId: String, positionId: String, connected: Boolean) {
        LogUtils.dTag(TAG, "request -- $adId -- $positionId -- $connected")
    }

    fun reportLoaded(adId: String, positionId: String, connected: Boolean) {
        LogUtils.dTag(TAG, "loaded -- $adId -- $positionId -- $connected")
    }

    fun reportFailure(adId: String, positionId: String, error: String, connected: Boolean) {
        LogUtils.dTag(TAG, "failure -- $adId -- $positionId -- $error -- $connected")
    }
}
