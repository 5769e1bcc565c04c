/*
 * Loads a list of server nodes and picks the current one. It reads a JSON response kept in
 * DiskCache if one is there; otherwise it fetches the list over HTTP with Volley. Both paths parse
 * the same shape, an integer "state" and a "news" array of ServerInfo, and on state 200 they set
 * serverInfoList and copy it into VpnState.serverList. The node whose id matches the one saved in
 * the "connection_data" MMKV store becomes index, and its fields are written back to that store.
 * pingNodeAsync then runs the system ping on AsyncRunner and stores the result as "nodeDelay".
 */
package unnamed

import android.content.Context
import androidx.lifecycle.ViewModel
import com.alibaba.fastjson.JSON
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError
import com.blankj.utilcode.util.LogUtils
import com.alneno.lib4main.bean.ServerInfo
import com.alneno.net.android.MyApplication
import com.tencent.mmkv.MMKV
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class NodeListViewModel : ViewModel() {

    /**
     * The caller learns the outcome of loadServerList only through this callback. SUCCESS does not
     * mean a list was stored, since a non-200 state or an empty list also ends in SUCCESS.
     */
    interface ResultListener {
        enum class ResultCode {
            SUCCESS,
            ERROR
        }
        fun onResult(code: ResultCode)
    }

    /**
     * Null until a load with state 200 parses the "news" array. VpnState.serverList gets a copy in
     * the same order, so one index picks the same node in both.
     */
    var serverInfoList: List<ServerInfo>? = null
    /**
     * Set anew on each load: the node whose id matches the saved one, or 0 on no match.
     */
    var index: Int = 0

    fun startMonitoring() {
        ApiClient.getInstance().loadAppConfig()
    }

    fun stopMonitoring() {
        ApiClient.getInstance().collectIds()
    }

    /**
     * The cached path finishes on the calling thread and calls the listener before returning. The
     * network path returns at once and calls the listener later from the request callbacks.
     */
    fun loadServerList(listener: ResultListener) {
        stopMonitoring()
        val application = MyApplication.applicationContext
        val appcc = DiskCache.get(application)
        val serverInfoListCache = appcc.getString("save_last_time_peers_info_json")
        if (serverInfoListCache != null) {
            try {
                LogUtils.dTag("PEERSINFO_JSON", serverInfoListCache)
                val peersInfoJson = JSON.parseObject(serverInfoListCache)
                val state = peersInfoJson.getInteger("state")
                // Any state other than 200 leaves the list untouched; the listener is told SUCCESS
                // either way, as after a network fetch.
                if (state != null && state == 200) {
                    PeersInfoStore.saveServerJson(MyApplication.applicationContext, serverInfoListCache)
                    val news = peersInfoJson.getString("news")
                    serverInfoList = JSON.parseArray(news, ServerInfo::class.java)
                    // If the "news" parse yields null, this !! throws and the catch reports ERROR.
                    VpnState.serverList = ArrayList(serverInfoList!!)

                    val mmkv = MMKV.mmkvWithID("connection_data")
                    val id = mmkv.getString("id", "")

                    index = 0
                    // The scan checks every node, so with duplicate ids the last match wins. For
                    // example, a saved id equal to the third node's id gives index 2, and no match
                    // leaves 0.
                    for (i in (serverInfoList ?: listOf()).indices) {
                        val node = serverInfoList!![i]
                        if (node.id == id) {
                            index = i
                        }
                    }

                    // An empty list skips the write-back, so the node saved earlier in MMKV stays
                    // as it was.
                    if (serverInfoList?.isEmpty() == false) {
                        val currentMmkv = MMKV.mmkvWithID("connection_data")
                        // VpnState.serverList is a copy of serverInfoList in the same order, so the
                        // same index picks the same node.
                        val currentNode = VpnState.serverList!![index]
                        currentMmkv.encode("id", currentNode.id)
                        currentMmkv.encode("nodeName", serverInfoList!![index].nodeNames.en)
                        currentMmkv.encode("nodeIcon", serverInfoList!![index].enSimpleName)
                        currentMmkv.encode("nodeIp", serverInfoList!![index].nodeIp)
                        // The ping runs in the background, so "nodeDelay" is updated after the
                        // listener has already been told SUCCESS.
                        pingNodeAsync(currentMmkv, serverInfoList!![index].nodeIp)
                    }
                }
                listener.onResult(ResultListener.ResultCode.SUCCESS)
            } catch (e: Exception) {
                listener.onResult(ResultListener.ResultCode.ERROR)
            }
        } else {
            val task = Runnable {
                fetchNodeList(application, this, listener)
            }
            // The fetch only queues a request, and AsyncRunner runs it off the caller's thread.
            AsyncRunner.getInstance(MyApplication.applicationContext).execute(task)
        }
    }

    companion object {
        private fun fetchNodeList(context: Context, viewModel: NodeListViewModel, listener: ResultListener) {
            // The listing is requested for this device's id and in English.
            val url = ApiConfig.baseUrl +
                    "/internet/platform/mobile/release1/nodepoint/getListing" +
                    "?applianceId=" +
                    ApiConfig.applianceId +
                    "&toolkitId=" +
                    DeviceInfo.getDeviceId(context) +
                    "&lang=en"
            val request: Request<String> = object : ServerListRequest(Request.Method.GET, url, { s ->
                handlePeersInfoResponse(context, viewModel, listener, s)
            }, { error ->
                onFetchError(error, listener)
            }) {
                override fun getHeaders(): Map<String, String> {
                    return DeviceInfo.getHeaders()
                }
            }
            // Each attempt has a 30000 ms timeout, with up to 3 retries. With Volley's default
            // multiplier of 1, the timeout doubles on each retry: 30, 60, 120, then 240 seconds,
            // so a failing fetch can run for minutes before ERROR.
            request.retryPolicy = DefaultRetryPolicy(
                30000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            RequestQueueHolder.getInstance(context).add(request)
        }

        /**
         * The VolleyError is dropped and the caller sees only ERROR.
         */
        private fun onFetchError(error: VolleyError, listener: ResultListener) {
            listener.onResult(ResultListener.ResultCode.ERROR)
        }

        private fun handlePeersInfoResponse(context: Context, viewModel: NodeListViewModel, listener: ResultListener, s: String) {
            LogUtils.dTag("PEERSINFO_JSON", s)
            // s_utf8 is s encoded to UTF-8 bytes and decoded back as UTF-8. If that throws, the
            // catch keeps s unchanged.
            val s_utf8: String = try {
                val b = s.toByteArray(Charsets.UTF_8)
                String(b, Charset.forName("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                s
            }
            try {
                LogUtils.dTag("PEERSINFO_JSON", s_utf8)
                val peersInfoJson = JSON.parseObject(s_utf8)
                val state = peersInfoJson.getInteger("state")
                if (state != null && state == 200) {
                    val news = peersInfoJson.getString("news")
                    val newsList = JSON.parseArray(
                        news,
                        ServerInfo::class.java
                    )
                    // Only a non-empty list is stored. A null or empty list, like a non-200 state,
                    // changes nothing and still ends in SUCCESS.
                    if (newsList != null && !newsList.isEmpty()) {
                        AppManager.getInstance().init(context)
                        val appcc = DiskCache.get(MyApplication.applicationContext)
                        // The raw response is cached with a lifetime argument of 30 * 60 = 1800.
                        // While DiskCache still returns it, loadServerList serves this copy
                        // instead of fetching, and PeersInfoStore gets the re-decoded text.
                        appcc.put("save_last_time_peers_info_json", s, 30 * 60)
                        PeersInfoStore.saveServerJson(MyApplication.applicationContext, s_utf8)
                        viewModel.serverInfoList = newsList
                        VpnState.serverList = ArrayList(newsList)

                        val mmkv = MMKV.mmkvWithID("connection_data")
                        val id = mmkv.getString("id", "")

                        viewModel.index = 0
                        for (i in (viewModel.serverInfoList ?: listOf()).indices) {
                            val node = viewModel.serverInfoList!![i]
                            if (node.id == id) {
                                viewModel.index = i
                            }
                        }
                        if (newsList.isNotEmpty()) {
                            mmkv.encode("id", VpnState.serverList!![viewModel.index].id)
                            mmkv.encode("nodeName", viewModel.serverInfoList!![viewModel.index].nodeNames.en)
                            mmkv.encode("nodeIcon", viewModel.serverInfoList!![viewModel.index].enSimpleName)
                            mmkv.encode("nodeIp", viewModel.serverInfoList!![viewModel.index].nodeIp)
                            viewModel.pingNodeAsync(mmkv, viewModel.serverInfoList!![viewModel.index].nodeIp)
                        }
                    }
                }
            } catch (e: Exception) {
                listener.onResult(ResultListener.ResultCode.ERROR)
                // Returning here keeps the SUCCESS call below from also firing after a parse
                // failure.
                return
            }
            listener.onResult(ResultListener.ResultCode.SUCCESS)
        }

        private fun pingNodeDelay(ip: String, connectionData: MMKV) {
            val realTimeInterval = 200 //检测间隔 单位毫秒
            val pingNum = 4 //检测次数
            // 10000 marks that no summary line was parsed, and it is recorded as "NA".
            var minDelay = 10000
            // "-i" gets 200 / 1000 as a float, "0.2". So ping sends four probes 0.2 s apart and
            // waits at most 1 s for each reply.
            val command = arrayOf(
                "ping",
                "-c", pingNum.toString(),
                "-i", (realTimeInterval.toFloat() / 1000).toString(),
                "-W", "1",
                ip
            )
            try {
                // An address starting with "-" would be read by ping as an option. require throws
                // IllegalArgumentException instead, and the catch below records "NA".
                require(!ip.trim().startsWith("-")) { "Invalid node address: $ip" }
                val runtime: Runtime = Runtime.getRuntime()
                var ping = ""
                val process = runtime.exec(command)
                val input = BufferedReader(InputStreamReader(process.inputStream))
                var line: String?
                while (input.readLine().also { line = it } != null) {
                    //指令执行成功后，最后会有一行统计的内容，那一行才是我们要的
                    ping = line.toString()
                    if (ping.contains("avg")) {
                        // Take a summary such as "rtt min/avg/max/mdev =
                        // 12.345/15.678/20.100/2.300 ms". Searching from index 20 skips the
                        // header's slashes, so slashIndex is the slash after the min value and
                        // dotIndex is the dot inside the avg value. The substring is "15", the
                        // whole milliseconds of the average, so minDelay ends up holding the
                        // average.
                        val slashIndex = ping.indexOf("/", 20)
                        val dotIndex = ping.indexOf(".", slashIndex)
                        val delay: String = ping.substring(slashIndex + 1, dotIndex)
                        minDelay = Integer.parseInt(delay)
                    }
                }
                // The process is destroyed only after its output has been read to the end.
                process.destroy()
                if (minDelay == 10000) {
                    connectionData.encode("nodeDelay", "NA")
                } else {
                    // The stored text is the parsed figure divided by 3 with integer division, so
                    // 15 gives "5" and 2 gives "0".
                    connectionData.encode("nodeDelay", (minDelay / 3).toString())
                }
                println("延迟:$ip------$minDelay")
            } catch (e: Exception) {
                e.printStackTrace()
                println("延迟:" + ip + "------" + "超时" + e)
                connectionData.encode("nodeDelay", "NA")
            }
        }
    }

    /**
     * The runnable runs through AsyncRunner, so the ping does not block the caller.
     */
    fun pingNodeAsync(connectionData: MMKV, ip: String) {
        val pingRunnable = Runnable {
            pingNodeDelay(ip, connectionData)
        }
        AsyncRunner.getInstance(MyApplication.applicationContext).execute(pingRunnable)
    }
}
