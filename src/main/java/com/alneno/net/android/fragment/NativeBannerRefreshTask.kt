package com.alneno.net.android.fragment

import unnamed.AdManager
import unnamed.AdTypes

/**
 * A Runnable, so a native banner reload can be posted or scheduled later.
 */
class NativeBannerRefreshTask(
    private val placement: AdTypes.AdPlacement,
    private val position: AdTypes.AdPosition
) : Runnable {
    override fun run() {
        AdManager.instance.loadNativeBanner(placement, position)
    }
}
