/*
 * Runnable that asks the shared AdManager to load an ad for the type and position fixed at
 * construction.
 */
package com.alneno.net.android.fragment

import unnamed.AdManager
import unnamed.AdPlacement

class NativeBannerRefreshTask(
    private val placement: AdPlacement.AdType,
    private val position: AdPlacement.AdPosition
) : Runnable {
    override fun run() {
        AdManager.getInstance().loadAd(placement, position)
    }
}
