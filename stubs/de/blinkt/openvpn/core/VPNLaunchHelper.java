// Stand-in for the OpenVPN for Android library's de.blinkt.openvpn.core.VPNLaunchHelper. No VPN
// device is built here: a start reports CONNECTING and, after a short handshake time, CONNECTED
// to the VpnStatus listeners on the main thread, as the engine's management thread would; a stop
// drops a pending CONNECTED and reports NOPROCESS.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    private static final long HANDSHAKE_MILLIS = 1000L;

    private static Handler handler;
    private static Runnable pendingConnected;

    public static synchronized void startOpenVpn(VpnProfile startprofile, Context context) {
        cancelPending();
        ProfileManager.setConnectedProfile(context, startprofile);
        final String uuid = startprofile.uuid.toString();
        handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            VpnStatus.setConnectedVPN(uuid);
            VpnStatus.updateStateString("CONNECTING", "", ConnectionStatus.LEVEL_START);
        });
        pendingConnected = () -> {
            synchronized (VPNLaunchHelper.class) {
                pendingConnected = null;
            }
            VpnStatus.updateStateString("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED);
        };
        handler.postDelayed(pendingConnected, HANDSHAKE_MILLIS);
    }

    /** Ends the running (or starting) VPN. */
    static synchronized void stopOpenVpn() {
        cancelPending();
        new Handler(Looper.getMainLooper()).post(() ->
                VpnStatus.updateStateString("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED));
    }

    private static void cancelPending() {
        if (handler != null && pendingConnected != null) {
            handler.removeCallbacks(pendingConnected);
        }
        pendingConnected = null;
    }
}
