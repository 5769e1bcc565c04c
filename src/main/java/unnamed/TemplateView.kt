/*
 * Shows a native ad's headline, body and button text on a rounded card. setStyles sets the
 * background and corner radius and hides the body for style 1. setNativeAd fills the texts, wires
 * the button to the ad's click and records an impression on every call.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alneno.net.android.R
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Renders a native ad: headline, body (medium style only) and call-to-action button on a rounded
 * card. Putting an ad on screen records its impression; the button is the ad's click.
 */
class TemplateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val headlineView: TextView
    private val bodyView: TextView
    private val callToActionView: Button
    private var styles: NativeTemplateStyle? = null

    init {
        // Attached on inflation so the child views exist under this frame before the lookups
        // below.
        LayoutInflater.from(context).inflate(R.layout.ad_template_view, this, true)
        headlineView = findViewById(R.id.ad_headline)
        bodyView = findViewById(R.id.ad_body)
        callToActionView = findViewById(R.id.ad_call_to_action)
    }

    fun setStyles(styles: NativeTemplateStyle) {
        this.styles = styles
        val card = GradientDrawable()
        card.setColor(ContextCompat.getColor(context, R.color.ad_template_background))
        // The radius is kept in dp and turned into pixels here: 8 dp at density 2 gives 16 px.
        card.cornerRadius = styles.radiusDp * resources.displayMetrics.density
        background = card
        // Style 1 is the small template without body text; any other id shows the body.
        bodyView.visibility = if (styles.templateStyleId == 1) View.GONE else View.VISIBLE
    }

    fun setNativeAd(nativeAd: NativeAd?) {
        headlineView.text = nativeAd?.headline
        bodyView.text = nativeAd?.body
        callToActionView.text = nativeAd?.callToAction
        callToActionView.setOnClickListener { nativeAd?.performClick(Bundle()) }
        // With a null ad the texts are cleared, the button does nothing and no impression is
        // recorded.
        nativeAd?.recordImpression(Bundle())
    }
}
