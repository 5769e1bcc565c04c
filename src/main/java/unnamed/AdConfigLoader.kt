/*
 * One shared instance parses the settings into AdPlacement.ads before asking AdsConfigManager to
 * reload, so the reload sees the new list.
 */
package unnamed

import android.content.Context
import com.alibaba.fastjson.JSON

/** Loads the app's ad settings (assets/ads_config.json) and hands them to AdsConfigManager. */
class AdConfigLoader private constructor() {

    companion object {
        private const val CONFIG_FILE = "ads_config.json"
        private val instance = AdConfigLoader()

        fun getInstance(): AdConfigLoader = instance
    }

    fun loadConfig(context: Context) {
        // Opening a missing asset throws to the caller; nothing here catches it.
        val json = context.assets.open(CONFIG_FILE).bufferedReader().use { it.readText() }
        AdPlacement.ads = JSON.parseArray(json, AdsInfo::class.java)
        AdsConfigManager.getInstance().reload()
    }
}
