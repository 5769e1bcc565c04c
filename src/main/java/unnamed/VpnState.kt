package unnamed

import com.alneno.lib4main.bean.ServerInfo
import com.alneno.lib4main.bean.TokenInfo

/** Process-wide VPN session state: connection status, node lists and the session counters. */
object VpnState {

    enum class ConnectionState { CONNECTED, CONNECTING, DISCONNECTED, DISCONNECTING }

    // Node list as loaded from the backend, in server order, in default order and sorted by delay.
    @JvmField var serverList: MutableList<ServerInfo> = ArrayList()
    @JvmField var defaultServerList: MutableList<ServerInfo> = ArrayList()
    @JvmField var sortedServerList: MutableList<ServerInfo> = ArrayList()
    @JvmField var isPinging = false
    @JvmField var isPingStopped = false

    // Session counters kept by BaseVPNService.
    @JvmField var connectTimeText = "00:00"
    @JvmField var connectTimeDetail = "00:00"
    @JvmField var minutesText = "00"
    @JvmField var secondsText = "00"
    @JvmField var elapsedMillis = 0L
    @JvmField var txBaseline = 0L
    @JvmField var rxBaseline = 0L
    @JvmField var rxDelta = 0L
    @JvmField var txDelta = 0L
    @JvmField var trafficStarted = false

    // Totals the OpenVPN engine reports.
    @JvmField var lastInBytes = 0L
    @JvmField var lastOutBytes = 0L

    @JvmField var userName: String? = null
    @JvmField var password: String? = null
    @JvmField var tokenInfo: TokenInfo? = null
}
