/*
 * Shows details about the current network location. On creation it binds the views, builds a map
 * WebView in code and loads connection info. loadConnectionInfo reads the saved server address
 * from MMKV and passes a node IP, chosen by the VPN state, to ApiClient. Its callback then fills
 * the text fields, the flag image and the map page. The flag is drawn by Glide from either a URL
 * or a bundled asset, and leaving the screen posts a one-time MessageEvent on EventBus.
 */
package com.alneno.net.android.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.alneno.lib4main.bean.LocalInfo
import com.alneno.lib4main.bean.MessageEvent
import com.alneno.net.android.MyApplication
import com.alneno.net.android.R
import com.tencent.mmkv.MMKV
import java.io.IOException
import java.util.Locale
import unnamed.AdPlacement
import org.greenrobot.eventbus.EventBus
import unnamed.BorderTransformation
import unnamed.ApiClient
import unnamed.VpnState

class LocalsActivity : BaseActivity() {

    /**
     * The %s receives "latitude,longitude", so 48.85 and 2.35 give center=48.85,2.35 in the page
     * loaded into webView.
     */
    val mapUrlFormat = "https://www.google.com/maps/@?api=1&map_action=map&center=%s&zoom=12";

    var refreshButton: ImageView? = null //刷新按钮

    var ipView: TextView? = null //ip
    var flagView: ImageView? = null //国旗
    var cityView: TextView? = null //城市
    var countryView: TextView? = null //国家
    var regionView: TextView? = null //地区
    var latitudeView: TextView? = null //纬度
    var longitudeView: TextView? = null //经度
    var progressBar: ProgressBar? = null //进度条
    var webView: WebView? = null //地图

    var container: LinearLayout? = null //外层容器

    var presenter: ApiClient? = ApiClient.getInstance()

    /**
     * Set by finish() so that the EventBus message is posted at most once, even if finish() runs
     * again.
     */
    var finished = false

    private fun bindViews() {
        container = findViewById(R.id.j6)
        ipView = findViewById(R.id.r6)
        flagView = findViewById(R.id.ih)
        cityView = findViewById(R.id.qo)
        countryView = findViewById(R.id.qr)
        regionView = findViewById(R.id.rl)
        latitudeView = findViewById(R.id.r8)
        longitudeView = findViewById(R.id.r_)
        progressBar = findViewById(R.id.ml)
        refreshButton = findViewById(R.id.locals_refresh)

        val mapLayout = findViewById<LinearLayout>(R.id.je)

        // Creating the WebView can throw. The exception is swallowed and webView stays null, so
        // every later webView?. call is skipped and the screen shows no map.
        try {
            webView = WebView(this).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            // JavaScript is turned on for the map page loaded in the lookup callback.
            webView?.settings?.javaScriptEnabled = true
            // The progress bar hides on whichever comes first, progress reaching 100 or the page
            // finishing; both only set GONE, so running twice changes nothing.
            webView?.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    if (newProgress == 100) {
                        progressBar?.visibility = View.GONE
                    }
                }
            }

            webView?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    progressBar?.visibility = View.GONE
                }
            }
        } catch (_: Exception) {}

        // The map view is attached only when its creation succeeded.
        webView?.let { mapLayout.addView(it) }

        mapLayout.setOnClickListener {
            onLayoutClick(it)
        }

        // onLayoutTouch returns true, so every touch on the map area is consumed by this listener.
        mapLayout.setOnTouchListener { v, event ->
            onLayoutTouch(v, event)
        }

        webView?.setOnClickListener {
            onWebViewClick(it)
        }

        // onWebViewTouch also returns true, so the WebView's own touch handling does not run for
        // these events.
        webView?.setOnTouchListener { v, event ->
            onWebViewTouch(v, event)
        }

        // Refresh repeats the full lookup and view update.
        refreshButton?.setOnClickListener {
            loadConnectionInfo()
        }

        // Tapping the outer container closes the screen, which also triggers the one-time event in
        // finish().
        container?.setOnClickListener {
            finish()
        }
    }

    private fun onLayoutTouch(v: View?, event: MotionEvent): Boolean {
        return true
    }

    private fun onLayoutClick(it: View) {

    }

    private fun onWebViewTouch(v: View?, event: MotionEvent): Boolean {
        return true
    }

    private fun onWebViewClick(it: View) {

    }

    private fun loadConnectionInfo() {
        // Both keys fall back to the text "NULL" when missing, and the check below treats that as
        // unset. Lowercasing nodeIcon does not affect the case-insensitive comparison.
        val mmkv = MMKV.mmkvWithID("connection_data")
        val serverIpOrUrl = mmkv.decodeString("serverIp", "NULL")
        val connectionIcon = mmkv.decodeString("nodeIcon", "NULL")?.lowercase(Locale.getDefault())
        val vpnConnected = MyApplication.vpnStatus == VpnState.ConnectionState.CONNECTED

        val nodeIp: String? = if (!vpnConnected) {
            ""
        } else {
            if ("NULL".equals(serverIpOrUrl, ignoreCase = true) || "NULL".equals(connectionIcon, ignoreCase = true)) {
                ipView?.visibility = View.GONE
                serverIpOrUrl
            } else {
                ipView?.text = serverIpOrUrl
                ipView?.visibility = View.VISIBLE

                serverIpOrUrl
            }
        }

        presenter?.fetchLocalInfoAsync(nodeIp, object : ApiClient.LocalInfoListener {
            override fun onLocalInfo(localInfo: LocalInfo) {
                // A returned IP replaces whatever the connected branch showed; without one, the
                // field is hidden.
                if (localInfo.localInfoFromMain.ip != null) {
                    ipView?.text = localInfo.localInfoFromMain.ip
                    ipView?.visibility = View.VISIBLE
                } else {
                    ipView?.visibility = View.GONE
                }

                // Without a country code, the flag view keeps its previous image and visibility.
                localInfo.localInfoFromMain.country_code?.let {
                    flagView?.run {
                        val flag = it.lowercase(Locale.getDefault())
                        loadFlag(this, flag)
                        visibility = View.VISIBLE
                    }
                }

                cityView?.text = localInfo.localInfoFromMain.city
                countryView?.text = localInfo.localInfoFromMain.country
                regionView?.text = localInfo.localInfoFromMain.region
                latitudeView?.text = localInfo.localInfoFromMain.latitude
                longitudeView?.text = localInfo.localInfoFromMain.longitude

                webView?.run {
                    // Latitude and longitude are inserted as received, without parsing, to center
                    // the map.
                    val coordinate = "${localInfo.localInfoFromMain.latitude},${localInfo.localInfoFromMain.longitude}"
                    val targetUrl = String.format(mapUrlFormat, coordinate)
                    loadUrl(targetUrl)
                }
            }
        })
    }

    private fun loadFlag(imageView: ImageView, flag: String?) {
        if (flag == null) return
        // The tag holds the last flag requested for this view, so the same code, say "de", is not
        // loaded again on refresh. The cast expects only this method to set the tag.
        val flagTag = imageView.tag
        if (flagTag != null) {
            val done = flagTag as String == flag
            if (done) return
        }
        // The tag is set before loading, so a flag whose asset is missing is not retried for the
        // same value either.
        imageView.tag = flag
        // Values starting with "http" are loaded as remote images; any other value is treated as
        // an asset name.
        if (flag.startsWith("http")) {
            Glide.with(this)
                .load(flag)
                .placeholder(R.drawable.a_d)
                .transform(BorderTransformation(this, 8, 0, 1, resources.getColor(R.color.co), 15))
                .into(imageView)
        } else {
            val flagName = flag.lowercase(Locale.getDefault())
            val nodeIconBitmap = loadFlagBitmap(flagName)
            if (nodeIconBitmap != null) {
                Glide.with(this)
                    .load(nodeIconBitmap)
                    .placeholder(R.drawable.a_d)
                    .transform(BorderTransformation(this, 8, 0, 1, resources.getColor(R.color.co), 15))
                    .into(imageView)
            }
        }
    }

    private fun loadFlagBitmap(flag: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val assets = assets
            val `is` = assets.open("flags/$flag@3x.png")
            bitmap = `is`.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * super.finish() runs on every call; only the first call posts the MessageEvent with
     * INNER_BACK.
     */
    override fun finish() {
        super.finish()
        if (finished) {
            return
        }
        finished = true
        EventBus.getDefault().post(MessageEvent(true, AdPlacement.AdPosition.INNER_BACK))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a5)
        // Views must be bound before loadConnectionInfo, because its callback writes into them.
        bindViews()
        loadConnectionInfo()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
