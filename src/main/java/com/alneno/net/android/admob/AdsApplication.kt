/*
 * Base application that sets up the Facebook SDK and the ad layer and turns app ad volume down to
 * 0.2. It reloads ad config on a background thread and holds one process-wide ad cache keyed by
 * placement position.
 */
package com.alneno.net.android.admob

import android.content.Context
import com.facebook.FacebookSdk
import com.alneno.lib4main.BaseApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AdCacheManager
import unnamed.AdCacheMap
import unnamed.AdConfigLoader
import unnamed.AdSetup
import unnamed.AdPlacement

open class AdsApplication : BaseApplication() {

  fun initAds(context: Context) {
    // The check keeps sdkInitialize from running again once the SDK is up.
    if (!FacebookSdk.isInitialized()) {
      FacebookSdk.sdkInitialize(this)
    }
    // A SecurityException from setup or the volume call is swallowed, so start-up goes on without
    // ads.
    try {
      AdSetup.initialize(context)
      AdSetup.setAppVolume(0.2f)
    } catch (se: SecurityException) {

    }
  }

  fun refreshAdsConfig(context: Context) {
    // This scope is not tied to any lifecycle, so the load finishes even if the caller is gone.
    CoroutineScope(Dispatchers.IO).launch {
      AdConfigLoader.getInstance().loadConfig(context)
    }
  }

  companion object {
    @JvmField
    var adCache = AdCacheMap<AdPlacement.AdCachePosition, AdCacheManager.AdCacheEntry>()
  }
}
