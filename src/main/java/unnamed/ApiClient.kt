/*
 * Sends the app's backend and geo-IP requests through a shared Volley queue. The requests upload
 * install info, report ad revenue, fetch the app config with a cached fallback, fetch an access
 * token and look up location by IP. Each public method hands its work to AsyncRunner, and a
 * private method then builds a request and adds it to RequestQueueHolder, so results only arrive
 * later in Volley listeners. Results are shared through MMKV stores ("vpn_unique_ids",
 * "vpn_settings" and the default store's "vpn_upload_tag"), ApiConfig.uploadFlag,
 * VpnState.tokenInfo and PeersInfoStore. A successful config fetch must have cached its response
 * before onConfigError can reuse it.
 */
package unnamed

import android.os.Build
import android.provider.Settings
import com.alibaba.fastjson.JSON
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.blankj.utilcode.util.LogUtils
import com.alneno.lib4main.BaseApplication
import com.alneno.lib4main.bean.LocalInfo
import com.alneno.lib4main.bean.TokenInfo
import com.tencent.mmkv.MMKV
import org.json.JSONObject
import java.util.HashMap

/**
 * Has no fields of its own: every request takes its endpoints from ApiConfig and its context from
 * BaseApplication.appContext.
 */
class ApiClient {

    companion object {
        /**
         * The volatile write lets the unlocked first read in another thread see an instance that
         * was fully constructed.
         */
        @Volatile
        private var instance: ApiClient? = null

        // Lazily created singleton with double-checked locking.
        fun getInstance(): ApiClient {
            // Reads the volatile field once into a local, so the common path, where the instance
            // already exists, never takes the lock.
            var result = instance
            if (result == null) {
                synchronized(this) {
                    // Reads the field again under the lock, because another thread may have
                    // created the instance between the first check and taking the lock; without
                    // this, two instances could be made.
                    result = instance
                    if (result == null) {
                        result = ApiClient()
                        instance = result
                    }
                }
            }
            // result is non-null on both paths here, either from the field or from the new
            // instance.
            return result!!
        }
    }

    /**
     * Gathers device identifiers on a background task, stores them in the "vpn_unique_ids" store
     * and passes them to the install-info upload.
     */
    fun collectIds() {
        AsyncRunner.getInstance(BaseApplication.appContext).execute(Runnable {
            try {
                val uniqueId = DeviceInfo.getUniqueId(BaseApplication.appContext)
                val androidId = Settings.Secure.getString(BaseApplication.appContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                val googleAdId = DeviceInfo.getGoogleAdId(BaseApplication.appContext)
                val country = VersionHelper.getCountry(BaseApplication.appContext)
                val mmkv = MMKV.mmkvWithID("vpn_unique_ids")
                mmkv.putString("google_ad_id", googleAdId)
                mmkv.putString("unique_id", uniqueId)
                mmkv.putString("android_id", androidId)
                submitInstallInfo(googleAdId, androidId, uniqueId, country)
            } catch (e: Exception) {
                e.printStackTrace()
                val uniqueId = DeviceInfo.getUniqueId(BaseApplication.appContext)
                val androidId = Settings.Secure.getString(BaseApplication.appContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                val country = VersionHelper.getCountry(BaseApplication.appContext)
                val mmkv = MMKV.mmkvWithID("vpn_unique_ids")
                mmkv.putString("google_ad_id", "N/A")
                mmkv.putString("unique_id", uniqueId)
                mmkv.putString("android_id", androidId)
                submitInstallInfo("N/A", androidId, uniqueId, country)
            }
        })
    }

    /**
     * Queues one more background task, which forwards the ad ID, unique ID and country to the
     * upload.
     */
    private fun submitInstallInfo(googleAdsId: String, androidId: String, uniqueId: String, country: String) {
        AsyncRunner.getInstance(BaseApplication.appContext).execute(Runnable {
            uploadInstallInfo(googleAdsId, uniqueId, country)
        })
    }

    private fun uploadInstallInfo(googleAdsId: String, uniqueId: String, country: String) {
        // The keys are the server's field names, and the values are mapped by position from the
        // arguments and ApiConfig.
        val postParam: MutableMap<String, String> = HashMap()
        postParam["GoogAdsNum"] = googleAdsId
        postParam["machineKey"] = uniqueId
        postParam["township"] = country
        postParam["mobilephoneNum"] = ApiConfig.appId
        // Joins model, OS release and SDK level with "|". For example, a "ModelX" device on
        // release 13 with SDK 33 gives "ModelX|Android-13|33".
        postParam["orderType"] = "" + Build.MODEL + "|Android-" + Build.VERSION.RELEASE + "|" +
                Build.VERSION.SDK_INT
        // The cast selects JSONObject's Map constructor.
        val jsonObject = JSONObject(postParam as Map<*, *>)
        LogUtils.dTag("IDSUP", jsonObject.toString())
        val URL_ID = ApiConfig.baseUrl + "/center/dotcloud/app/v1/user/installinfo"
        // Success clears ApiConfig.uploadFlag and an error sets it. The finished listener below
        // saves that value, so a failed upload is tried again on a later call and a successful one
        // stops further uploads.
        val jsonRequestPOST = object : JsonPostRequest(Request.Method.POST, URL_ID, jsonObject,
            Response.Listener<JSONObject> { _ ->
                ApiConfig.uploadFlag = false
                LogUtils.dTag("IDSUP", "success")
            }, Response.ErrorListener { error ->
                ApiConfig.uploadFlag = true
                LogUtils.dTag("IDSUP", "-error-" + error?.message)
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                return DeviceInfo.getHeaders()
            }
        }
        // Upload only while the stored flag still asks for it.
        if (MMKV.defaultMMKV().decodeBool("vpn_upload_tag", ApiConfig.uploadFlag)) {
            RequestQueueHolder
                .getInstance(BaseApplication.appContext).add(jsonRequestPOST)
            val queue = RequestQueueHolder
                .getInstance(BaseApplication.appContext)
                .getQueue()
            // The listener is registered on the shared queue and fires for every request that
            // finishes there. The identity check limits the save to this POST. Volley runs
            // finished listeners after the response or error listener, so the flag saved here is
            // the one just set.
            queue.addRequestFinishedListener(object : RequestQueue.RequestFinishedListener<Any> {
                override fun onRequestFinished(request: Request<Any>) {
                    if (request === jsonRequestPOST) {
                        val mmkv = MMKV.defaultMMKV()
                        mmkv.encode("vpn_upload_tag", ApiConfig.uploadFlag)
                    }
                }
            })
            // Runs only on the call that queued an upload, not after the upload finishes.
            AppManager.getInstance().start(BaseApplication.appContext)
        }
    }

    /**
     * country is taken but not forwarded. The other values are passed on in a different order:
     * adsId becomes posterKey.
     */
    fun reportAdPrice(adsId: String, ip: String, adFormat: String, currency: String, precisionType: String, valueMicros: String, country: String) {
        AsyncRunner.getInstance(BaseApplication.appContext).execute(Runnable { requestAdIpPrice(ip, adsId, adFormat, currency, precisionType, valueMicros) })
    }

    private fun requestAdIpPrice(ip: String?, posterKey: String?, adsLayout: String?, currency: String?, nicetySort: String?, adValue: String?) {
        // Query mapping: adFormat→adsLayout, precisionType→nicetySort, valueMicros→adValue, plus
        // the app version, the country as landscape and the unique ID as equipId. A null argument
        // is written as the text "null".
        val requestUrl = (ApiConfig.baseUrl
                + "/middleground/paas/utility/v1/ipAddress/cost?applianceId=" + ApiConfig.appId + "&ip=" + ip
                + "&posterKey=" + posterKey + "&adsLayout=" + adsLayout
                + "&currency=" + currency + "&nicetySort=" + nicetySort + "&adValue=" + adValue + "&ver=" + VersionHelper.getVersion(BaseApplication.appContext)
                + "&landscape=" + VersionHelper.getCountry(BaseApplication.appContext) + "&equipId=" + DeviceInfo.getUniqueId(BaseApplication.appContext))
        LogUtils.dTag("ADS_IP_PRICE", "Url-->" + requestUrl)
        // The response is only logged, and nothing is stored from it.
        val request = object : ServerListRequest(Request.Method.GET, requestUrl, object : Response.Listener<String> {
            override fun onResponse(response: String) {
                try {
                    LogUtils.dTag("ADS_IP_PRICE", "response-->$response")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, Response.ErrorListener { error -> LogUtils.dTag("ADS_PRICE_ERROR", "---" + error.message) }) {
            override fun getHeaders(): MutableMap<String, String> {
                return DeviceInfo.getHeaders()
            }
        }
        RequestQueueHolder
            .getInstance(BaseApplication.appContext).add(request)
    }

    fun loadAppConfig() {
        // Returns at once, and the config is applied later on the response thread.
        AsyncRunner.getInstance(BaseApplication.appContext).execute(Runnable { requestAppConfig() })
    }

    private fun requestAppConfig() {
        val URL_APP_CONFIG = ApiConfig.baseUrl + "/system/dotcloud/application/v1/appsconfig" + "?mobileId=" + ApiConfig.appId + "&facilitiesNum=" + DeviceInfo.getUniqueId(BaseApplication.appContext)
        val request = object : ServerListRequest(Request.Method.GET, URL_APP_CONFIG, Response.Listener<String> { response ->
            try {
                LogUtils.dTag("CONFIG_JSON", response)
                val mmkv = MMKV.mmkvWithID("vpn_settings")
                // Only a top-level "status" of 200 is applied. The "intel" field holds a JSON
                // string, which is parsed a second time to reach the settings.
                val jsonRoot = JSON.parseObject(response)
                val status = jsonRoot.getInteger("status")
                var flagLocalProxy = 0
                if (status != null && status == 200) {
                    // Keep the raw config so it can be reused when the request fails.
                    PeersInfoStore.saveConfig(response)
                    val localProxy = jsonRoot.getString("intel")
                    val localProxyStatus = JSON.parseObject(localProxy)
                    val blockCountry = localProxyStatus.getString("weakenCommonwealth")
                    val blockWhite = localProxyStatus.getString("contraptionAllowList")
                    // getIntValue gives 0 for a missing field, so absent limits or times are
                    // stored as 0.
                    val adsClickLimit = localProxyStatus.getIntValue("userDailyLargestAdsTickData")
                    val adsImpressionLimit = localProxyStatus.getIntValue("userQuotidianTopAdsDisplayFigure")
                    val disconnectTime = localProxyStatus.getIntValue("autoDisconnectMinute")
                    val localProxyFlag = localProxyStatus.getIntValue("localProxy")
                    val autoRefreshAdsTime = localProxyStatus.getIntValue("posterReviveTime")
                    mmkv.encode("ad_click_limit", adsClickLimit)
                    mmkv.encode("ad_impress_limit", adsImpressionLimit)
                    mmkv.encode("block_country", blockCountry)
                    mmkv.encode("block_white", blockWhite)
                    mmkv.encode("auto_disconnect_time", disconnectTime)
                    mmkv.encode("auto_refresh_ads_time", autoRefreshAdsTime)
                    // Only an exact 1 enables the local proxy. Any other value, including a
                    // missing field read as 0, disables it.
                    if (localProxyFlag == 1) flagLocalProxy = 1
                    PeersInfoStore.setLocalProxy(flagLocalProxy == 1)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { error -> onConfigError(error) }) {
            override fun getHeaders(): MutableMap<String, String> {
                return DeviceInfo.getHeaders()
            }
        }
        RequestQueueHolder
            .getInstance(BaseApplication.appContext).add(request)
    }

    // Falls back to the last stored config when the config request fails.
    private fun onConfigError(error: VolleyError?) {
        val config = PeersInfoStore.getCachedConfig()
        // When the cached value equals "NULL" as StringUtils.isEqual judges it, nothing is applied
        // and the earlier settings stay.
        if (!StringUtils.isEqual("NULL", config, true)) {
            try {
                val mmkv = MMKV.mmkvWithID("vpn_settings")
                val jsonRoot = JSON.parseObject(config)
                val status = jsonRoot.getInteger("status")
                var flagLocalProxy = 0
                // Writes the same keys as the success path. Only the order differs: the proxy flag
                // is set before the MMKV writes.
                if (status != null && status == 200) {
                    val localProxy = jsonRoot.getString("intel")
                    val localProxyStatus = JSON.parseObject(localProxy)
                    val blockCountry = localProxyStatus.getString("weakenCommonwealth")
                    val blockWhite = localProxyStatus.getString("contraptionAllowList")
                    val adsClickLimit = localProxyStatus.getIntValue("userDailyLargestAdsTickData")
                    val adsImpressionLimit = localProxyStatus.getIntValue("userQuotidianTopAdsDisplayFigure")
                    val disconnectTime = localProxyStatus.getIntValue("autoDisconnectMinute")
                    val localProxyFlag = localProxyStatus.getIntValue("localProxy")
                    val autoRefreshAdsTime = localProxyStatus.getIntValue("posterReviveTime")
                    if (localProxyFlag == 1) flagLocalProxy = 1
                    PeersInfoStore.setLocalProxy(flagLocalProxy == 1)
                    mmkv.encode("ad_click_limit", adsClickLimit)
                    mmkv.encode("ad_impress_limit", adsImpressionLimit)
                    mmkv.encode("block_country", blockCountry)
                    mmkv.encode("block_white", blockWhite)
                    mmkv.encode("auto_disconnect_time", disconnectTime)
                    mmkv.encode("auto_refresh_ads_time", autoRefreshAdsTime)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The outcome is reported only through the callback, and a null callback just drops it.
     */
    fun fetchAccessTokenAsync(callback: TokenCallback?) {
        AsyncRunner.getInstance(BaseApplication.appContext).execute(Runnable { fetchAccessToken(callback) })
    }

    private fun fetchAccessToken(callback: TokenCallback?) {
        val URL_TOKEN = ApiConfig.baseUrl + "/center/platform/appliance/versions1.0/accessToken"
        val tokenInfoRequest: Request<String> = object : ServerListRequest(Request.Method.POST, URL_TOKEN, Response.Listener<String> { response ->
            LogUtils.dTag("TOKEN_GET_SUCCESS")
            try {
                val jsonRoot = JSON.parseObject(response)
                // This endpoint uses "returnStatus" and "dataInfo", not the config's "status" and
                // "intel".
                val status = jsonRoot.getInteger("returnStatus")
                // Any other returnStatus is reported through onTokenError.
                if (status != null && status == 200) {
                    val dataInfo = jsonRoot.getString("dataInfo")
                    val tokenInfo = JSON.parseObject(dataInfo, TokenInfo::class.java)
                    // Stored before onTokenReady, so the callback can read VpnState.tokenInfo.
                    VpnState.tokenInfo = (tokenInfo)
                    LogUtils.dTag("TOKEN_GET_EXT", "" + VpnState.tokenInfo!!.getExpireTime())
                    callback?.onTokenReady()
                } else {
                    callback?.onTokenError()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callback?.onTokenError()
                LogUtils.dTag("TOKEN_GET_Error", "" + e.message)
            }
        }, Response.ErrorListener { error ->
            callback?.onTokenError()
            LogUtils.dTag("TOKEN_GET_Error", "" + error?.message)
        }) {
            // The body is the device key encrypted with ApiConfig.secretKey, sent as UTF-8 bytes,
            // although the content type says JSON.
            override fun getBody(): ByteArray {
                val data = CryptoUtils.encrypt(DeviceInfo.getDeviceKey(), ApiConfig.secretKey)
                return data.toByteArray(Charsets.UTF_8)
            }

            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }

            // Volley's older POST path reads this method, so it returns the same type as
            // getBodyContentType.
            override fun getPostBodyContentType(): String {
                return "application/json; charset=utf-8"
            }

            // Volley calls this on its network thread only for responses it delivers as successes,
            // so error responses do not adjust the clock.
            override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
                if (response != null) {
                    // The server's Date header is used to sync the local clock.
                    val serverTime = response.headers?.get("Date")
                    VersionHelper.syncServerTime(serverTime)
                }
                return super.parseNetworkResponse(response)
            }

            // Unlike the other requests, the token request sends the base request headers and not
            // DeviceInfo.getHeaders().
            override fun getHeaders(): MutableMap<String, String> {
                return super.getHeaders()
            }
        }
        tokenInfoRequest.headers
        // Each attempt gets a 30 s timeout, and the 1.0 multiplier keeps it at 30 s, so up to 4
        // attempts are made: the first plus 3 retries.
        tokenInfoRequest.retryPolicy = DefaultRetryPolicy(30 * 1000, 3, 1.0f)
        RequestQueueHolder
            .getInstance(BaseApplication.appContext).add(tokenInfoRequest)
    }

    /**
     * The listener is called only on success, and failures are just logged.
     */
    fun fetchLocalInfoAsync(ip: String?, localInfoListener: LocalInfoListener) {
        AsyncRunner.getInstance(BaseApplication.appContext).execute(Runnable { fetchLocalInfo(ip, localInfoListener) })
    }

    private fun fetchLocalInfo(ip: String?, localInfoListener: LocalInfoListener) {
        // A null ip is written as the text "null" in the path.
        val InfoUrl = ApiConfig.geoIpUrl + "/geoip//$ip"
        val localInfoRequest = object : StringRequest(Request.Method.GET, InfoUrl, Response.Listener<String> { response ->
            try {
                LogUtils.dTag("LOCAL_INFO_JSON_1", response)
                // Parses into LocalInfoFromMain and wraps it in a new LocalInfo before handing it
                // to the listener.
                val localInfoFromMain = JSON.parseObject(response, LocalInfo.LocalInfoFromMain::class.java)
                val localInfo = LocalInfo()
                localInfo.setLocalInfoFromMain(localInfoFromMain)
                localInfoListener.onLocalInfo(localInfo)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            LogUtils.dTag("LOCAL_INFO_ERROR", "" + error.message)
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                // Adds a browser User-Agent on top of the device headers for this geo-IP request
                // only.
                val headers = DeviceInfo.getHeaders()
                headers.put(
                    "User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.105 Safari/537.36"
                )
                return headers
            }
        }
        RequestQueueHolder
            .getInstance(BaseApplication.appContext).add(localInfoRequest)
    }

    /**
     * Receives the parsed location from fetchLocalInfo's success path.
     */
    interface LocalInfoListener {
        fun onLocalInfo(localInfo: LocalInfo)
    }

    /**
     * Exactly one of these runs for each token fetch, unless onTokenReady itself throws.
     */
    interface TokenCallback {
        fun onTokenReady()
        fun onTokenError()
    }
}
