// Stand-in for the OpenVPN for Android library's de.blinkt.openvpn.core.VpnStatus: the listener
// lists the engine reports its states to. Static member names are the library's.
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();

    /** Adds a state listener. */
    public static void addStateListener(StateListener listener) {
        stateListeners.addIfAbsent(listener);
    }

    /** Adds a byte-count listener. */
    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.addIfAbsent(listener);
    }

    /** Removes a state listener. */
    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /** Removes a byte-count listener. */
    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    /** Tells every state listener the engine's new state, on the calling thread. */
    static void updateStateString(String state, String message, ConnectionStatus level) {
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, 0, level, null);
        }
    }

    static void setConnectedVPN(String uuid) {
        for (StateListener listener : stateListeners) {
            listener.setConnectedVPN(uuid);
        }
    }
}
