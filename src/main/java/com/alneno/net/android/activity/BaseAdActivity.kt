/*
 * Activity base class that registers itself with AdLifecycleHelper and AdEventHelper for its
 * lifetime and turns their callbacks into overridable hooks. onAdEvent sends each AdEvent.Type to
 * the matching onAd method, and onStateChanged calls onFinishRequested on FINISH; every hook does
 * nothing unless a subclass overrides it.
 */
package com.alneno.net.android.activity

import android.os.Bundle
import unnamed.AdEventHelper
import unnamed.AdLifecycleHelper
import unnamed.AdEvent
import unnamed.AdListener
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdType
import unnamed.AdPlacement.AdPosition
import unnamed.LifecycleListener

open class BaseAdActivity : BaseActivity(), AdListener, LifecycleListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs after BaseActivity's setup in super.onCreate; onDestroy removes both registrations
        // in the same order.
        AdLifecycleHelper.attach(this)
        AdEventHelper.attach(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        AdLifecycleHelper.detach(this)
        AdEventHelper.detach(this)
    }

    /**
     * Empty default hooks: a subclass overrides only the ones it needs, and each receives the
     * cache position, position and type given to onAdEvent.
     */
    open fun onAdLoaded(adCachePosition: AdCachePosition, adPosition: AdPosition, adKind: AdType) {

    }

    open fun onAdShowed(adCachePosition: AdCachePosition, adPosition: AdPosition, adKind: AdType) {

    }

    open fun onAdClicked(adCachePosition: AdCachePosition, position: AdPosition, adKind: AdType) {

    }

    open fun onAdClosed(adCachePosition: AdCachePosition, adPosition: AdPosition, adKind: AdType) {

    }

    open fun onAdFailed(adCachePosition: AdCachePosition, adPosition: AdPosition, adKind: AdType) {

    }

    open fun onAdNone(adCachePosition: AdCachePosition, position: AdPosition, adKind: AdType) {

    }

    open fun onFinishRequested() {

    }

    override fun onAdEvent(
        state: AdEvent.Type,
        position: AdPosition,
        adCachePosition: AdCachePosition,
        type: AdType
    ) {
        // The arguments are reordered here, because onAdEvent receives position before
        // adCachePosition while every hook takes adCachePosition first; any other event type
        // reaches the empty else branch and is dropped.
        when (state) {
            AdEvent.Type.LOADED -> {
                onAdLoaded(adCachePosition, position, type)
            }
            AdEvent.Type.FAILED -> {
                onAdFailed(adCachePosition, position, type)
            }
            AdEvent.Type.SHOWED -> {
                onAdShowed(adCachePosition, position, type)
            }
            AdEvent.Type.CLICK -> {
                onAdClicked(adCachePosition, position, type)
            }
            AdEvent.Type.CLOSE -> {
                onAdClosed(adCachePosition, position, type)
            }
            AdEvent.Type.NONE -> {
                onAdNone(adCachePosition, position, type)
            }
            else -> {
            }
        }
    }

    override fun onStateChanged(state: LifecycleListener.State) {
        // Any state other than FINISH is ignored.
        if(LifecycleListener.State.FINISH == state) {
            onFinishRequested()
        }
    }

}
