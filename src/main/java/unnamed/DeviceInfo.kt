package unnamed

import android.content.Context
import android.os.Build
import com.alneno.lib4main.BaseApplication
import java.util.Locale
import java.util.UUID

/** Device ids and the common headers of backend requests. */
object DeviceInfo {

    private const val PREFS = "device_info"
    private const val KEY_UNIQUE_ID = "unique_id"

    /** An id made once per installation and kept in the app's preferences. */
    @JvmStatic
    @Synchronized
    fun getUniqueId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_UNIQUE_ID, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_UNIQUE_ID, id).apply()
        }
        return id
    }

    /**
     * The advertising id comes from Google Play services' identifier provider, which this build
     * does not carry; the call throws so the caller falls back to its "N/A" value.
     */
    @JvmStatic
    fun getGoogleAdId(context: Context): String {
        throw IllegalStateException("No advertising id provider available")
    }

    /** A fresh, mutable map each call, so callers may add their own headers. */
    @JvmStatic
    fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        headers["Accept-Language"] = Locale.getDefault().toLanguageTag()
        return headers
    }

    /** The key the access-token request identifies the device with. */
    @JvmStatic
    fun getDeviceKey(): String {
        return getUniqueId(BaseApplication.appContext)
    }

    /** Device id sent as toolkitId with the node-list request. */
    @JvmStatic
    fun getDeviceId(context: Context): String {
        return getUniqueId(context)
    }

    /** Text shown and copied on the About screen. */
    @JvmStatic
    fun describe(context: Context): String {
        val version = try {
            VersionHelper.getVersionName(context)
        } catch (e: Exception) {
            ""
        }
        return "Device ID: " + getUniqueId(context) + "\n" +
                "Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n" +
                "Country: " + VersionHelper.getCountry(context) + "\n" +
                "App version: " + version
    }
}
