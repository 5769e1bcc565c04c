/*
 * Base fragment that is attached to AdEventHelper from onCreate until onDestroy and routes each ad
 * event to an overridable hook chosen by the event type. Every hook, including loadAds, is empty
 * by default. A subclass overrides loadAds to start its ad loads and overrides only the hooks it
 * needs. Event types other than the four handled are dropped.
 */
package unnamed

import android.os.Bundle
import androidx.fragment.app.Fragment
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdPosition
import unnamed.AdPlacement.AdType

/**
 * Fragment form of BaseAdActivity: turns ad events into empty hooks while the fragment exists, and
 * starts its ad loads (loadAds) when it is created.
 */
open class BaseAdFragment : Fragment(), AdListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attaching comes before loadAds so the fragment is already registered when the loads it
        // starts begin to raise events.
        AdEventHelper.attach(this)
        loadAds()
    }

    override fun onDestroy() {
        super.onDestroy()
        AdEventHelper.detach(this)
    }

    open fun loadAds() {
    }

    open fun onAdLoaded(adCachePosition: AdCachePosition, position: AdPosition, type: AdType) {
    }

    open fun onAdShowed(adCachePosition: AdCachePosition, position: AdPosition, type: AdType) {
    }

    open fun onAdClicked(adCachePosition: AdCachePosition, position: AdPosition, type: AdType) {
    }

    open fun onAdClosed(adCachePosition: AdCachePosition, position: AdPosition, type: AdType) {
    }

    override fun onAdEvent(state: AdEvent.Type, position: AdPosition, adCachePosition: AdCachePosition, type: AdType) {
        // The hooks take the cache position first, which is the reverse of onAdEvent's parameter
        // order, so arguments are swapped here on purpose.
        when (state) {
            AdEvent.Type.LOADED -> onAdLoaded(adCachePosition, position, type)
            AdEvent.Type.SHOWED -> onAdShowed(adCachePosition, position, type)
            AdEvent.Type.CLICK -> onAdClicked(adCachePosition, position, type)
            AdEvent.Type.CLOSE -> onAdClosed(adCachePosition, position, type)
            else -> {}
        }
    }
}
