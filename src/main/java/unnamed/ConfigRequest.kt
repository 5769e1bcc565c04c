package unnamed

import android.content.Context
import android.net.Uri
import com.alibaba.fastjson.JSON
import com.android.volley.Request
import com.blankj.utilcode.util.LogUtils
import com.tencent.mmkv.MMKV

/**
 * Fetches the OpenVPN config of the node chosen in "connection_data" from the backend. Request
 * type 0 is a new connection, 1 a reconnect of the running one.
 */
class ConfigRequest(private val context: Context) {

    abstract class Callback {
        enum class Status { SUCCESS, LINKERROR, BUSYERROR }

        /**
         * Called on the main thread with the response state (null when no answer came), the config
         * text (null unless SUCCESS) and the outcome: LINKERROR = the backend was not reached,
         * BUSYERROR = it answered without a config.
         */
        abstract fun onResult(integer: Int?, s: String?, statue: Status)
    }

    fun request(type: Int, callback: Callback) {
        val nodeId = MMKV.mmkvWithID("connection_data").decodeString("id", "") ?: ""
        val url = ApiConfig.baseUrl +
                "/internet/platform/mobile/release1/nodepoint/getConfig" +
                "?nodeId=" + Uri.encode(nodeId) +
                "&type=" + type
        val request: Request<String> = object : ServerListRequest(Request.Method.GET, url, { s ->
            onResponse(s, callback)
        }, { error ->
            LogUtils.dTag("VPN_CONFIG", "request failed: " + error.message)
            callback.onResult(null, null, Callback.Status.LINKERROR)
        }) {
            override fun getHeaders(): Map<String, String> {
                return DeviceInfo.getHeaders()
            }
        }
        RequestQueueHolder.getInstance(context).add(request)
    }

    private fun onResponse(s: String, callback: Callback) {
        val json = try {
            JSON.parseObject(s)
        } catch (e: Exception) {
            null
        }
        val state = json?.getInteger("state")
        val config = json?.getString("news")
        if (state == 200 && !config.isNullOrEmpty()) {
            callback.onResult(state, config, Callback.Status.SUCCESS)
        } else {
            callback.onResult(state, null, Callback.Status.BUSYERROR)
        }
    }
}
