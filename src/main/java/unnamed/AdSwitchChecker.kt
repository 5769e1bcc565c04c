package unnamed

import com.alibaba.fastjson.JSON
import com.tencent.mmkv.MMKV
import java.util.Calendar
import unnamed.AdPlacement.AdPosition

/**
 * On/off switch per ad position: a position is on while its settings are stored (it is enabled in the
 * ad settings) and today's clicks and impressions are below `ad_click_limit` / `ad_impress_limit`
 * from `vpn_settings` (a limit of 0 or less = no limit). Counters start again each day.
 */
object AdSwitchChecker {
    private const val STORE = "position_admob_ads_settings"

    fun isEnabled(position: AdPosition): Boolean {
        val config = load(position) ?: return false
        if (!isToday(config.lastReportTime)) return true
        val settings = MMKV.mmkvWithID("vpn_settings")
        val clickLimit = settings.decodeInt("ad_click_limit", 0)
        val impressLimit = settings.decodeInt("ad_impress_limit", 0)
        if (clickLimit > 0 && config.clickCount >= clickLimit) return false
        if (impressLimit > 0 && config.impressionCount >= impressLimit) return false
        return true
    }

    fun recordShow(position: AdPosition, count: Int) = update(position) { showCount += count }

    fun recordClick(position: AdPosition, count: Int) = update(position) { clickCount += count }

    fun recordAdShown(position: AdPosition) = update(position) { impressionCount += 1 }

    private fun load(position: AdPosition): AdPositionConfig? {
        val json = MMKV.mmkvWithID(STORE).decodeString(AdPosition.keyOf(position.value)) ?: return null
        return JSON.parseObject(json, AdPositionConfig::class.java)
    }

    @Synchronized
    private fun update(position: AdPosition, change: AdPositionConfig.() -> Unit) {
        val config = load(position) ?: return
        if (!isToday(config.lastReportTime)) {
            config.showCount = 0
            config.clickCount = 0
            config.impressionCount = 0
        }
        config.change()
        config.lastReportTime = System.currentTimeMillis()
        MMKV.mmkvWithID(STORE).encode(AdPosition.keyOf(position.value), JSON.toJSONString(config))
    }

    private fun isToday(time: Long): Boolean {
        val then = Calendar.getInstance().apply { timeInMillis = time }
        val now = Calendar.getInstance()
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    }
}
