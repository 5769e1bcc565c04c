/*
 * Handles a paid event from a loaded interstitial by storing the reported currency, precision and
 * micro value on the loader's ad. When that ad is in debug mode, it also logs those values, may
 * report the price, and logs a purchase through AppEventsLogger.
 */
package unnamed

import android.content.Context
import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.facebook.appevents.AppEventsLogger
import com.alneno.lib4main.BaseApplication
import com.tencent.mmkv.MMKV
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

class PaidEventListener(
    private val loader: InterstitialAdLoader
) : OnPaidEventListener {

    override fun onPaidEvent(adValue: AdValue) {
        // Country comes from the stored node icon, lowercased, with "NULL" as the default when
        // none is stored.
        val country = MMKV
            .mmkvWithID("connection_data")
            .decodeString("nodeIcon", "NULL")
            ?.lowercase(Locale.getDefault())

        loader.ad.currencyCode = adValue.currencyCode
        loader.ad.precisionType = adValue.precisionType
        loader.ad.valueMicros = adValue.valueMicros

        if (loader.ad.isDebug) {
            LogUtils.iTag(loader.tag, "广告PaidEvent--currencyCode--${adValue.currencyCode}")
            LogUtils.iTag(loader.tag, "广告PaidEvent--precisionType--${adValue.precisionType}")
            LogUtils.iTag(loader.tag, "广告PaidEvent--valueMicros--${adValue.valueMicros}")
            LogUtils.iTag(loader.tag, "广告PaidEvent--ip--${loader.ad.ip}")

            // With no ip the method returns here, so neither the price report nor the purchase log
            // happens; the price report itself is sent only for the country "us".
            if (TextUtils.isEmpty(loader.ad.ip)) {
                return
            } else if (country.equals("us", ignoreCase = true)) {
                ApiClient.getInstance().reportAdPrice(
                    loader.ad.adId,
                    loader.ad.ip!!,
                    loader.ad.loadedAt.time.toString(),
                    loader.ad.currency!!,
                    loader.ad.precisionType.toString(),
                    loader.ad.adPrice.toString(),
                    loader.ad.country!!
                )
            }

            val context: Context = BaseApplication.appContext
            val logger = AppEventsLogger.newLogger(context)
            // Converts micros to currency units exactly, since dividing by a power of ten always
            // terminates; for example, 2500 micros gives 0.0025.
            val purchaseAmount = BigDecimal(adValue.valueMicros).divide(BigDecimal(1000000))
            LogUtils.iTag(loader.tag, "广告PaidEvent--purchaseAmount--$purchaseAmount")
            logger.logPurchase(purchaseAmount, Currency.getInstance(adValue.currencyCode))
        }
    }
}
