// Stand-in for the OpenVPN for Android library's de.blinkt.openvpn.core.ConnectionStatus: the
// level that goes with each state the engine reports.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
