/*
 * Logs each event under tag ADS_EVENT, then calls every attached listener on the caller's thread.
 */
package unnamed

import com.blankj.utilcode.util.LogUtils
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdPosition
import unnamed.AdPlacement.AdType

/** Hands each ad event to every registered screen. */
object AdEventTracker {
    fun track(type: AdEvent.Type, position: AdPosition, cachePosition: AdCachePosition, adType: AdType) {
        LogUtils.dTag("ADS_EVENT", "$type -- $position -- $cachePosition -- $adType")
        // Iteration runs over a snapshot, so a listener may detach mid-delivery.
        AdEventHelper.listeners().forEach { it.onAdEvent(type, position, cachePosition, adType) }
    }
}
