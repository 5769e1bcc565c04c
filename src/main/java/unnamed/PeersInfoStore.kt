package unnamed

import android.content.Context
import com.tencent.mmkv.MMKV

/**
 * Persisted copies the app falls back on: the last node-list JSON, the last app-config JSON, the
 * local-proxy flag and whether the privacy screen is still to be shown.
 */
object PeersInfoStore {

    private const val STORE = "peers_info_store"

    private fun store(): MMKV = MMKV.mmkvWithID(STORE)

    @JvmStatic
    fun saveServerJson(context: Context, json: String) {
        store().encode("server_json", json)
    }

    /** The stored node-list JSON, or "NULL" when none is stored. */
    @JvmStatic
    fun loadServerJson(context: Context): String {
        return store().decodeString("server_json", "NULL") ?: "NULL"
    }

    @JvmStatic
    fun saveConfig(json: String) {
        store().encode("config_json", json)
    }

    /** The stored app-config JSON, or "NULL" when none is stored. */
    @JvmStatic
    fun getCachedConfig(): String {
        return store().decodeString("config_json", "NULL") ?: "NULL"
    }

    @JvmStatic
    fun setLocalProxy(enabled: Boolean) {
        store().encode("local_proxy", enabled)
    }

    @JvmStatic
    fun setShowPrivacy(show: Boolean) {
        store().encode("show_privacy", show)
    }

    /** True while the privacy screen is still to be shown (until it is accepted). */
    @JvmStatic
    fun isPrivacyAccepted(): Boolean {
        return store().decodeBool("show_privacy", true)
    }
}
