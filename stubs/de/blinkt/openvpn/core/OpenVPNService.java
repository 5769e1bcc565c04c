// Stand-in for the OpenVPN for Android library's de.blinkt.openvpn.core.OpenVPNService: a bindable
// VpnService whose START_SERVICE binding hands out the internal control binder. Member names are
// the library's, except stopVpnWithoutBinding, named for what it does.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VPNLaunchHelper.stopOpenVpn();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    /** Stops the running VPN without a binding. */
    public static void stopVpnWithoutBinding() throws RemoteException {
        VPNLaunchHelper.stopOpenVpn();
    }
}
