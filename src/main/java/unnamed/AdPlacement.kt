package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Ad placements. "INNER" positions are interstitials, "NATIVE" positions native ads. The 4C caches
 * are filled while the VPN is connected, the 4DC caches while it is not.
 */
object AdPlacement {

    /** The configured ad slots, as AdConfigLoader read them from the app's ad settings. */
    @Volatile
    @JvmField
    var ads: List<AdsInfo> = emptyList()

    enum class AdPosition(@JvmField val value: Int) {
        NULL(0),
        INNER_HOME_SPLASH(1),
        INNER_HOME_SPLASH_HOT(2),
        INNER_CONNECTED(3),
        INNER_DISCONNECT(4),
        INNER_BACK(5),
        NATIVE_HOME(6),
        NATIVE_CONNECTED_REPORT(7);

        val id: Int get() = value
        val index: Int get() = value

        fun isEnabled(): Boolean = AdSwitchChecker.isEnabled(this)

        companion object {
            /** Key of a position's settings in the `position_admob_ads_settings` store. */
            fun keyOf(id: Int): String = "ad_position_$id"
        }
    }

    enum class AdCachePosition {
        NATIVE4C, NATIVE4DC, INTERSTITIAL4C, INTERSTITIAL4DC;

        private val adUnitIds = CopyOnWriteArrayList<String>()

        /** Routes an ad unit id to this cache; an id is kept once. */
        fun add(adUnitId: String) {
            adUnitIds.addIfAbsent(adUnitId)
        }

        /** The ad unit id loads for this cache use: the first routed here, "" when none is. */
        fun adUnitId(): String = adUnitIds.firstOrNull() ?: ""
    }

    enum class AdType(@JvmField val code: Int) {
        NATIVE(1), INTERSTITIAL(2)
    }

    enum class Source { ADMOB }
}
