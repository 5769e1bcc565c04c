// Stand-in for the OpenVPN for Android library's de.blinkt.openvpn.core.Connection: one server
// entry of a profile (a config's remote line).
package de.blinkt.openvpn.core;

public class Connection {
    /** Server host name or address. */
    public String mServerName = "";
    public int serverPort = 1194;
    public boolean useUdp = true;
}
