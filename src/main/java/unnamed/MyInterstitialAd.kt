package unnamed

import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.Date
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdPosition

/**
 * One interstitial slot: the request (unit id, cache, position), its load/show state and the revenue
 * of its paid event. [isDebug] is the loaders' report flag: true when loaded while the VPN is
 * connected. [ip] and [country] are the connected node's server IP and name.
 */
class MyInterstitialAd(
    val adId: String,
    val cacheKey: AdCachePosition,
    var position: AdPosition,
    val isDebug: Boolean,
    val ip: String?,
    val country: String?,
) {
    var isLoading = false
    var isLoaded = false
    var isShown = false
    var isFrequencyLimited = false
    var adObject: InterstitialAd? = null
    var loadedAt: Date = Date()

    var currencyCode: String = ""
    var precisionType: Int = 0
    var valueMicros: Long = 0

    val currency: String? get() = currencyCode
    val adPrice: Long get() = valueMicros

    fun isExpired(): Boolean = System.currentTimeMillis() - loadedAt.time > AdCacheManager.EXPIRE_MILLIS

    fun isReady(): Boolean = isLoaded && !isShown && adObject != null && !isExpired()

    fun getShower(): AdShower? = adObject?.let { AdShower(it) }

    /** The ad is shown at [position]; its show and click are counted there. */
    fun markUsed(position: AdPosition) {
        this.position = position
    }
}
