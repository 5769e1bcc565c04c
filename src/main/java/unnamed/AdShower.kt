package unnamed

import android.app.Activity
import com.google.android.gms.ads.interstitial.InterstitialAd

/** Shows one loaded interstitial over an activity. */
class AdShower(private val ad: InterstitialAd) {
    fun show(activity: Activity) {
        ad.show(activity)
    }
}
