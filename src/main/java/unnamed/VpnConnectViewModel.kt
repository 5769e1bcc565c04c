/*
 * Holds the home screen's VPN state as LiveData and measures how fast each server in
 * VpnState.serverList answers. OpenVPN status and byte-count callbacks arrive through the listener
 * interfaces and are written to LiveData on the main thread via MainThreadRunner.
 * pingPeersIfNeeded starts a latency round only while disconnected and before any round has filled
 * defaultServerList. Each server is pinged on a shared 40-thread pool, its delay is stored on its
 * ServerInfo, and the list is then copied into defaultServerList and sortedServerList, the latter
 * ordered by delay. The same class also refreshes notifications, binds flag images, shows or loads
 * ads and requests a node's config.
 */
package unnamed

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.widget.ImageView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.alneno.lib4main.bean.ServerInfo
import com.alneno.net.android.MyApplication
import com.alneno.net.android.R
import com.alneno.net.android.activity.ConnectReportsActivity
import com.alneno.net.android.fragment.HomeFragment
import com.alneno.net.android.service.BaseVPNService
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import per.goweii.anylayer.AnyLayer
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdPosition
import unnamed.AdPlacement.AdType
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * updateState and the setters hand their values to MainThreadRunner because LiveData.setValue must
 * run on the main thread.
 */
class VpnConnectViewModel : ViewModel(), VpnStatus.StateListener, VpnStatus.ByteCountListener {
    private val fileManager: FileManager = FileManager.getInstance()
    private val connectionState = MutableLiveData<VpnState.ConnectionState>(VpnState.ConnectionState.DISCONNECTED)
    private val connecting = MutableLiveData(false)
    private val ready = MutableLiveData(true)
    private val busy = MutableLiveData(false)
    /**
     * Starts from the companion's connectTime, so a newly created view model shows the session
     * time last saved by updateConnectTime.
     */
    private val connectTimeLive = MutableLiveData(connectTime)
    var statusLive = MutableLiveData("NOPROCESS")
    private val pingFutures: MutableList<Future<*>> = ArrayList<Future<*>>()
    var lastStatus: String? = null
    private var threadCount = 0
    private var pingExecutor = createPingExecutor()
    /**
     * The LiveData is returned before the posted update runs, so callers must observe it rather
     * than read its value at once.
     */
    fun refreshStatus(): MutableLiveData<VpnState.ConnectionState> {
        MainThreadRunner.post(Runnable { connectionState.setValue(MyApplication.vpnStatus) })
        return connectionState
    }

    val connectingLive: MutableLiveData<Boolean>
        get() = connecting
    val readyLive: MutableLiveData<Boolean>
        get() = ready
    val busyLive: MutableLiveData<Boolean>
        get() = busy
    val connectTimeLiveData: MutableLiveData<String>
        get() = connectTimeLive

    /**
     * Only the state string is forwarded; the log message, resource id, level and intent are not
     * read.
     */
    override fun updateState(state: String, logmessage: String, localizedResId: Int, level: ConnectionStatus, intent: Intent?) {
        MainThreadRunner.post(Runnable { this.onStatusUpdate(state) })
    }

    override fun setConnectedVPN(uuid: String) {}
    /**
     * The totals are stored only when both are nonzero, so a report of in=5000, out=0 leaves the
     * previous pair in VpnState.
     */
    override fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long) {
        if (inBytes != 0L && outBytes != 0L) {
            VpnState.lastOutBytes = outBytes
            VpnState.lastInBytes = inBytes
        }
    }

    fun setConnecting(connecting: Boolean) {
        MainThreadRunner.post(Runnable { this.postConnectingValue(connecting) })
    }

    fun setConnectVisible(ready: Boolean) {
        MainThreadRunner.post(Runnable { this.postReadyValue(ready) })
    }

    fun setWaiting(busy: Boolean) {
        MainThreadRunner.post(Runnable { this.postBusyValue(busy) })
    }

    fun setAppFlagAsync(flag: Boolean) {
        MainThreadRunner.post(Runnable {
            MyApplication.isInitialized = flag
            "----" + flag
        })
    }

    /**
     * The threads get their names from PingThreadFactory, and the method assigns both threadCount
     * and the pingExecutor field as well as returning the pool.
     */
    fun createPingExecutor(): ExecutorService {
        val threadFactory = PingThreadFactory()
        val workQueue: BlockingQueue<Runnable> = LinkedBlockingQueue<Runnable>()
        threadCount = 40 //创建固定数量的线程池
        // 40 threads; further pings wait in an unbounded queue, so every peer is pinged.
        pingExecutor = ThreadPoolExecutor(threadCount, threadCount, 0, TimeUnit.SECONDS, workQueue, threadFactory)
        return pingExecutor
    }

    /**
     * The three private setters below are reached only through MainThreadRunner posts from the
     * public setters.
     */
    private fun postReadyValue(ready: Boolean) {
        this.ready.setValue(ready)
    }

    private fun postBusyValue(busy: Boolean) {
        this.busy.setValue(busy)
    }

    private fun postConnectingValue(connecting: Boolean) {
        this.connecting.setValue(connecting)
    }

    fun refreshTime() {
        MainThreadRunner.post(Runnable { connectTimeLive.setValue(VpnState.connectTimeText) })
    }

    /**
     * A null serverName does nothing. Otherwise notification 10011 is replaced on every call, and
     * 10012 is shown while the server is unavailable and cancelled once it is available.
     */
    fun setNode(serverName: String?, description: String, serverAvailable: Boolean) {
        if (serverName != null) {
            val connectNotify = NotificationHelper.createNotification(MyApplication.applicationContext, serverName, description)
            val mNotificationManager: NotificationManager = MyApplication.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(10011, connectNotify) //刷新连接通知
            if (serverAvailable) {
                mNotificationManager.cancel(10012)
            } else {
                val selectNotify = NotificationHelper.buildNotification(MyApplication.applicationContext)
                mNotificationManager.notify(10012, selectNotify)
            }
        }
    }

    /**
     * Uses setValue, so it must run on the main thread, which is why updateState posts it.
     */
    fun onStatusUpdate(connectionStatus: String) {
        lastStatus = connectionStatus
        LogUtils.dTag("OP_STATUS", "-----" + connectionStatus)
        statusLive.setValue(lastStatus)
    }

    /**
     * Runs the system ping with 4 packets, a 0.2 s interval and a 1 s wait, then reads the summary
     * line containing "avg". For "rtt min/avg/max/mdev = 12.345/23.456/34.567/1.234 ms", the first
     * '/' at or after position 20 is at 29 and the next '.' is at 32, so the text between them,
     * "23", becomes the delay in ms.
     */
    fun pingHost(host: String, index: Int) {
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec("ping -c 4 -i 0.2 -W 1  " + host)
            val bufferedReader = BufferedReader(
                    InputStreamReader(process.inputStream))
            var line: String? = null
            // Stays 10000 when no summary line appears, for example when every packet is lost, so
            // such servers sort last.
            var avg = 10000
            // The lambda reads the next line into line and yields it, so the loop ends at end of
            // output.
            while ({
                        line = bufferedReader.readLine()
                        line
                    }() != null) {
                //从统计行中截取平均延迟的整数部分
                if (line!!.contains("avg")) {
                    val indexOf = line!!.indexOf("/", 20)
                    val rtt = line!!.indexOf(".", indexOf)
                    val res = line!!.substring(indexOf + 1, rtt)
                    println("延迟:$host------$res")
                    avg = Integer.valueOf(line!!.substring(indexOf + 1, rtt))
                }
            }
            // The process is destroyed only after its output has been read to the end, and the
            // delay is written after that.
            process.destroy()
            VpnState.serverList.get(index).setDelay(avg)
        } catch (e: Exception) {
            e.printStackTrace()
            println("延迟:$host------超时$e")
            if (VpnState.serverList.size >= index) {
                VpnState.serverList.get(index).setDelay(10000)
            }
        }
    }

    /**
     * The future is kept in pingFutures so the completion loops can tell when every submitted ping
     * has finished.
     */
    fun submitPing(host: String, index: Int, total: Int, count: Int) {
        val future = pingExecutor.submit(Runnable { pingHost(host, index) })
        pingFutures.add(future)
    }

    /**
     * Synchronous round used below Android N. It submits one ping per server and stops submitting
     * early once isPingStopped is set. It then spins until every future in pingFutures is done,
     * and only after that copies and sorts the lists.
     */
    fun pingAllPeers() {
        if (VpnState.serverList == null || VpnState.serverList.isEmpty()) {
            return
        }
        VpnState.isPinging = true
        val total: Int = VpnState.serverList.size
        for (index in 0 until total) {
            val host: String = VpnState.serverList.get(index).getNodeIp()
            submitPing(host, index, 0, 0)
            if (VpnState.isPingStopped) {
                break
            }
        }
        //等待所有 ping 任务结束
        while (true) {
            var allDone = true
            for (future in pingFutures) {
                if (!future.isDone()) {
                    allDone = false
                    break
                }
            }
            if (allDone) {
                break
            }
        }
        // Both are shallow copies taken after the pings, so they share the ServerInfo objects and
        // their measured delays. defaultServerList keeps the server order, and only
        // sortedServerList is reordered.
        VpnState.defaultServerList = ArrayList<ServerInfo>(VpnState.serverList)
        VpnState.sortedServerList = ArrayList<ServerInfo>(VpnState.serverList)
        sortPeersByDelay()
        VpnState.isPinging = false
    }

    /**
     * Synchronized together with the isPinging check, so at most one round starts at a time. It
     * returns early once defaultServerList is non-empty or the VPN is not DISCONNECTED. From
     * Android N on, the work runs via CompletableFuture and onPingComplete; earlier versions run
     * pingAllPeers on AsyncRunner.
     */
    @Synchronized
    fun pingPeersIfNeeded() {
        if (VpnState.isPinging) {
            return
        }
        val arrayList: MutableList<ServerInfo> = VpnState.defaultServerList
        if (!arrayList.isEmpty() || MyApplication.vpnStatus != VpnState.ConnectionState.DISCONNECTED) {
            return
        }
        // Clears any stop request left from an earlier round. isPinging is set before the async
        // work starts, so a second call returns at once.
        VpnState.isPingStopped = false
        VpnState.isPinging = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CompletableFuture.runAsync(Runnable { pingPeersTask() })
                    .whenComplete { aVoid, throwable -> onPingComplete(aVoid, throwable) }
        } else {
            val command = Runnable { this.pingAllPeers() }
            AsyncRunner.getInstance(MyApplication.applicationContext).execute(command)
        }
    }

    /**
     * Sorts sortedServerList in place, fastest first, and skips a null or empty list.
     */
    fun sortPeersByDelay() {
        if (VpnState.sortedServerList != null) {
            if (!VpnState.sortedServerList.isEmpty()) {
                Collections.sort(VpnState.sortedServerList,
                        VpnConnectViewModel.DelayComparator())
            }
        }
    }

    /**
     * Runs after pingPeersTask returns, but that task only submits pings, so this spins on
     * pingFutures before copying and sorting. The result and throwable are not read.
     */
    fun onPingComplete(v: Void?, throwable: Throwable?) {
        //等待所有 ping 任务结束
        while (true) {
            var allDone = true
            for (future in pingFutures) {
                if (!future.isDone()) {
                    allDone = false
                    break
                }
            }
            if (allDone) {
                break
            }
        }
        VpnState.defaultServerList = ArrayList<ServerInfo>(VpnState.serverList)
        VpnState.sortedServerList = ArrayList<ServerInfo>(VpnState.serverList)
        sortPeersByDelay()
        VpnState.isPinging = false
    }

    /**
     * Same submission loop as pingAllPeers without the wait; onPingComplete does the waiting and
     * the list copies.
     */
    fun pingPeersTask() {
        if (VpnState.serverList == null || VpnState.serverList.isEmpty()) {
            return
        }
        VpnState.isPinging = true
        val arrayList: MutableList<ServerInfo> = VpnState.serverList
        val total: Int = arrayList.size
        for (index in 0 until total) {
            val host: String = VpnState.serverList.get(index).getNodeIp()
            submitPing(host, index, 0, 0)
            if (VpnState.isPingStopped) {
                break
            }
        }
    }

    /**
     * An empty server list means nothing is loaded yet, so no round is attempted.
     */
    fun pingPeersIfLoaded() {
        if (VpnState.serverList.isEmpty()) {
            return
        }
        pingPeersIfNeeded()
    }

    fun updateFileStatus(status: Int, fileStatus: FileManager.FileStatus) {
        val context: Context = MyApplication.applicationContext
        fileManager.updateStatus(context, status, fileStatus)
    }

    fun clearFutures() {}

    /**
     * shutdown lets queued pings finish but rejects any later submitPing call on this view model.
     */
    override fun onCleared() {
        super.onCleared()
        pingExecutor.shutdown()
    }

    @Synchronized
    fun sendConnectInfoBroadcast() {
        // connect_type 0 is the only value sent from here.
        val intent = Intent("update_connect_info_broadcast")
        intent.putExtra("connect_type", 0)
        MyApplication.applicationContext.sendBroadcast(intent)
    }

    /**
     * Marks traffic as started before broadcasting connect_stop, so receivers of the broadcast see
     * the flag already set.
     */
    @Synchronized
    fun resetCounter() {
        VpnState.trafficStarted = true
        val intent = Intent("connect_stop")
        MyApplication.applicationContext.sendBroadcast(intent)
    }

    /**
     * The dialog closes on an outside touch, on the back key, or on a click on either of the two
     * bound views.
     */
    fun showRegionBlocked(activity: Activity) {
        val dialog = AnyLayer.dialog(activity).contentView(R.layout.b5)
        dialog.cancelableOnTouchOutside(true)
        dialog.cancelableOnClickKeyBack(true)
        dialog.backgroundColorRes(R.color.cc)
        dialog.onClick({ _, _ -> dialog.dismiss() }, R.id.rg)
        dialog.onClick({ _, _ -> dialog.dismiss() }, R.id.qm)
        dialog.show()
    }

    fun setFlag(view: ImageView, url: String) {
        if (view.getTag() != null) {
            if ((view.getTag() as String) == url) {
                return
            }
        }
        view.setTag(url)
        var from: Context = MyApplication.applicationContext
        if (url.contains("http")) {
            Glide.with(MyApplication.applicationContext).load(url).placeholder(R.drawable.a_d).transform(BorderTransformation(from, 8, 0, 1, from.getResources().getColor(R.color.qr), 15)).into(view)
        } else {
            val lowerCaseUrl = url.lowercase()
            val bitmap = loadFlagBitmap(lowerCaseUrl)
            if (bitmap != null) {
                Glide.with(MyApplication.applicationContext).load(bitmap).placeholder(R.drawable.a_d).transform(BorderTransformation(from, 8, 0, 1, from.getResources().getColor(R.color.qr), 15)).into(view)
            }
        }
    }

    /**
     * use closes the asset stream after decoding; an IOException is printed and null is returned.
     */
    fun loadFlagBitmap(country: String?): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val resourceAsStream: InputStream = MyApplication.applicationContext.getAssets().open("flags/" + country + "@3x.png")
            bitmap = resourceAsStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Numbers threads from 1 with an AtomicInteger, so concurrent newThread calls get distinct
     * names.
     */
    class PingThreadFactory : ThreadFactory {
        private val threadCounter = AtomicInteger(1)
        override fun newThread(r: Runnable): Thread {
            return Thread(r, "DownloadTask#" + threadCounter.getAndIncrement())
        }
    }

    /**
     * Orders by ascending delay, so 23 comes before 10000. If either side is null the pair counts
     * as equal.
     */
    class DelayComparator : Comparator<ServerInfo> {
        override fun compare(o1: ServerInfo?, o2: ServerInfo?): Int {
            if (o2 == null || o1 == null) return 0
            if (o2.getDelay() > o1.getDelay()) return -1 else if (o2.getDelay() < o1.getDelay()) return 1
            return 0
        }
    }

    /**
     * Two independent steps that can both happen. With closedSelf, a fragment and no ad showing,
     * ConnectReportsActivity is started for result 276. Then, if isSwitch is set and the fragment
     * has an activity, the ad for position is shown.
     */
    fun showInnerAd(fragment: HomeFragment?, isSwitch: Boolean = true, position: AdPosition, closedSelf: Boolean, isTabChange: Boolean = false) {
        if (closedSelf && fragment != null) {
            if (!MyApplication.isAdShowing) {
                if (fragment.getContext() != null) {
                    var intent = Intent(fragment.getContext(), ConnectReportsActivity::class.java)
                    fragment.startActivityForResult(intent, 276)
                }
            }
        }
        //如果开关打开，则显示广告
        if (isSwitch) {
            if (fragment != null) {
                fragment.getActivity()?.let { AdManager.getInstance().showAd(position, it) }
            }
        }
    }

    //返回可用的原生广告缓存，否则加载原生广告
    @Synchronized
    fun showNativeAds(context: Context): AdCacheManager.AdCacheEntry? {
        // With NATIVE_HOME enabled, a ready NATIVE4C entry is returned first. Otherwise a native
        // load starts and a ready NATIVE4DC entry is returned; with neither ready, a second load
        // starts and null is returned. If only NATIVE_CONNECTED_REPORT is enabled, one load starts
        // and null is returned.
        val mRouteQuickAd = AdSwitchChecker.isEnabled(AdPosition.NATIVE_HOME)
        val hasTwoStepCache = (AdCacheManager.contains(AdCachePosition.NATIVE4DC)
                && AdCacheManager.get(AdCachePosition.NATIVE4DC)?.nativeAd?.isReady() == true)
        val hasDirectConnectCache = (AdCacheManager.contains(AdCachePosition.NATIVE4C)
                && AdCacheManager.get(AdCachePosition.NATIVE4C)?.nativeAd?.isReady() == true)
        if (mRouteQuickAd) {
            if (hasDirectConnectCache) {
                return AdCacheManager.get(AdCachePosition.NATIVE4C)
            }
            AdManager.getInstance().loadAd(AdType.NATIVE, context = context)
            if (hasTwoStepCache) {
                return AdCacheManager.get(AdCachePosition.NATIVE4DC)
            }
            AdManager.getInstance().loadAd(AdType.NATIVE, context = context)
        } else if (AdSwitchChecker.isEnabled(AdPosition.NATIVE_CONNECTED_REPORT)) {
            AdManager.getInstance().loadAd(AdType.NATIVE, context = context)
        }
        return null
    }

    // Home-screen state: the loading overlay, the stop (disconnect) button and an auto-picked node.
    val loadingViewShow = MutableLiveData(false)
    private val stopVisible = MutableLiveData(false)
    private val autoSelectedLive = MutableLiveData(false)

    fun disconnectShow(): MutableLiveData<Boolean> = stopVisible

    fun autoSelected(): MutableLiveData<Boolean> = autoSelectedLive

    /**
     * Posts through MainThreadRunner like the other setters, so it can be called from any thread.
     */
    fun setStopVisible(visible: Boolean) {
        MainThreadRunner.post(Runnable { stopVisible.setValue(visible) })
    }

    // The home screen's data is the node list's delays: pinged once it is loaded, while disconnected.
    fun loadData() {
        pingPeersIfLoaded()
    }

    // Keeps the session time BaseVPNService counted; a new view model's time LiveData starts from it.
    fun updateConnectTime() {
        connectTime = VpnState.connectTimeText
    }

    /**
     * Fetches the chosen node's OpenVPN config (type 0 = connect, 1 = reconnect). A new connection
     * also starts BaseVPNService, which counts the session once the broadcast of
     * sendConnectInfoBroadcast arrives.
     */
    fun requestConfig(type: Int, callback: ConfigRequest.Callback) {
        // Type 1 skips starting the service and only requests the config. From Android O on,
        // startForegroundService is needed for the service to be started.
        val context: Context = MyApplication.applicationContext
        if (type == 0) {
            val intent = Intent(context, BaseVPNService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
        ConfigRequest(context).request(type, callback)
    }

    companion object {
        @JvmField
        var connectTime = "00:00:00"
    }
}
