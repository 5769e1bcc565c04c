package unnamed

/**
 * Settings and counters of one ad position, stored as JSON in MMKV `position_admob_ads_settings`.
 * The counters belong to the day of lastReportTime.
 */
class AdPositionConfig {
    var adUnitId: String? = null
    var adType: Int = 0
    var position: Int = 0
    var appId: String? = null
    var name: String? = null
    var weight: Int = 0
    var showCount: Int = 0
    var clickCount: Int = 0
    var impressionCount: Int = 0
    var lastReportTime: Long = 0
}
