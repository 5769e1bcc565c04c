/*
 * Passes the context to the ads SDK's initializer and sets the app-wide volume of ad audio.
 */
package unnamed

import android.content.Context
import com.google.android.gms.ads.MobileAds

/** Start-up of the ads SDK. */
object AdSetup {
    fun initialize(context: Context) {
        MobileAds.initialize(context)
    }

    fun setAppVolume(volume: Float) {
        MobileAds.setAppVolume(volume)
    }
}
