/*
 * Turns the ad list in AdPlacement into runtime state: the enabled positions, their AdsInfo keyed
 * by position id, ad unit ids sorted into AdCachePosition groups, and one JSON config per position
 * in the MMKV store "position_admob_ads_settings". reload() drives it all: it rebuilds the
 * in-memory state, writes each enabled position's config through saveAdPositionConfig, and only
 * then calls clearStaleSettings, which depends on adPositions already being filled to know which
 * stored configs to keep.
 */
package unnamed

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.blankj.utilcode.util.LogUtils
import com.tencent.mmkv.MMKV
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdPosition
import unnamed.AdPlacement.AdType

class AdsConfigManager {

    private var adPositions: ArrayList<Int> = ArrayList()
    val adsInfoMap: MutableMap<String, AdsInfo> = LinkedHashMap()

    companion object {
        // Volatile plus the second null check inside the lock keep two threads from each building
        // an instance.
        @Volatile
        private var instance: AdsConfigManager? = null
        fun getInstance(): AdsConfigManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = AdsConfigManager()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Both collections are emptied first so a repeated call reflects only the current ad list.
     */
    fun reload() {
        adPositions.clear()
        adsInfoMap.clear()

        AdPlacement.ads.forEach { adInfo ->
            val position = adInfo.id
            LogUtils.dTag("ADS_INFO_LIST", adInfo.toString())
            // Only status 1 counts as enabled; any other entry is just logged, and its stored
            // config is removed later by clearStaleSettings.
            if (adInfo.status == 1) {
                adPositions.add(position)
                saveAdPositionConfig(adInfo, position, adInfo.type, AdPlacement.Source.ADMOB)
                adsInfoMap[position.toString()] = adInfo

                val adUnitId = if (!TextUtils.isEmpty(adInfo.adUnitId)) adInfo.adUnitId else ""

                // Interstitials for the two inner positions go to INTERSTITIAL4C and every other
                // interstitial to INTERSTITIAL4DC; for native ads NATIVE_HOME goes to NATIVE4DC
                // and the rest to NATIVE4C. Other types are not grouped, and a missing unit id is
                // added as an empty string.
                when (adInfo.type) {
                    AdType.INTERSTITIAL.code -> {
                        if (position == AdPosition.INNER_CONNECTED.value || position == AdPosition.INNER_DISCONNECT.value) {
                            AdCachePosition.INTERSTITIAL4C.add(adUnitId)
                        } else {
                            AdCachePosition.INTERSTITIAL4DC.add(adUnitId)
                        }
                    }
                    AdType.NATIVE.code -> {
                        if (position == AdPosition.NATIVE_HOME.value) {
                            AdCachePosition.NATIVE4DC.add(adUnitId)
                        } else {
                            AdCachePosition.NATIVE4C.add(adUnitId)
                        }
                    }
                }
            }
        }
        clearStaleSettings()
    }

    fun clearStaleSettings() {
        // Example: if the positions are 1, 2 and 3 and only 2 is enabled, the stored configs for 1
        // and 3 are removed.
        val allKeys = AdPosition.values().map { it.value }.toMutableList()
        adPositions.forEach { id ->
            if (allKeys.contains(id)) {
                allKeys.remove(id)
            }
        }

        val mgr = MMKV.mmkvWithID("position_admob_ads_settings")
        allKeys.forEach { key ->
            try {
                mgr.remove(AdPosition.keyOf(key))
            } catch (ignored: Exception) {
                /* swallow */
            }
        }
    }

    fun saveAdPositionConfig(
        adsInfo: AdsInfo,
        position: Int,
        type: Int,
        source: AdPlacement.Source
    ) {
        val config = AdPositionConfig()
        config.adUnitId = adsInfo.adUnitId
        config.adType = type
        config.position = position
        config.appId = adsInfo.appId
        config.name = adsInfo.name
        config.weight = adsInfo.weight
        try {
            val mgr = MMKV.mmkvWithID("position_admob_ads_settings")
            // Counters from any stored config are carried over, so a reload updates unit id, name
            // and weight without resetting show, click and impression counts; when nothing parses
            // to a config they start fresh.
            val oldConfigStr = mgr.decodeString(AdPosition.keyOf(position))
            val oldConfig = JSON.parseObject(oldConfigStr, AdPositionConfig::class.java)
            if (oldConfig != null) {
                config.showCount = oldConfig.showCount
                config.clickCount = oldConfig.clickCount
                config.impressionCount = oldConfig.impressionCount
                config.lastReportTime = oldConfig.lastReportTime
            }
            val configStr = JSON.toJSONString(config)
            mgr.encode(AdPosition.keyOf(position), configStr)
            LogUtils.dTag("ADS_POSITION_CONFIG", "-----${AdPosition.keyOf(position)} --- ${source.name} --- $configStr")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
