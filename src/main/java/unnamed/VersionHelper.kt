package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import java.text.SimpleDateFormat
import java.util.Locale

/** App version, the device's country and the clock offset to the backend. */
object VersionHelper {

    /** Server time minus device time in ms, from the last synced Date header. */
    @Volatile
    private var serverTimeOffset = 0L

    /** The SIM's (else the network's, else the locale's) country code. */
    @JvmStatic
    fun getCountry(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val sim = tm?.simCountryIso
        if (!sim.isNullOrEmpty()) return sim
        val network = tm?.networkCountryIso
        if (!network.isNullOrEmpty()) return network
        return Locale.getDefault().country
    }

    /** The version code, as text. */
    @JvmStatic
    fun getVersion(context: Context): String {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            @Suppress("DEPRECATION")
            info.versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /** Takes an HTTP Date header value and records how far the device clock is off. */
    @JvmStatic
    fun syncServerTime(serverTime: String?) {
        if (serverTime.isNullOrEmpty()) return
        try {
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            val serverMillis = format.parse(serverTime)?.time ?: return
            serverTimeOffset = serverMillis - System.currentTimeMillis()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
