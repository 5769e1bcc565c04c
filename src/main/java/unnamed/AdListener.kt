package unnamed

import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdPosition
import unnamed.AdPlacement.AdType

/** A screen that receives ad events (registered with AdEventHelper). */
interface AdListener {
    fun onAdEvent(state: AdEvent.Type, position: AdPosition, adCachePosition: AdCachePosition, type: AdType)
}
