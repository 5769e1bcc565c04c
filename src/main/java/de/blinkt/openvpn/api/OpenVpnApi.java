/*
 * Starts an OpenVPN session from config text by parsing it into a profile, validating it and
 * launching it as a temporary profile. startVpn rejects empty input and delegates with empty
 * credentials; parse, read and validation failures are all rethrown as RemoteException carrying
 * their message.
 */
package de.blinkt.openvpn.api;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alneno.net.android.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import java.io.IOException;
import java.io.StringReader;

public class OpenVpnApi {
    public static void startVpn(Context context, String vpnConfig) throws RemoteException {
        if (TextUtils.isEmpty(vpnConfig)) {
            throw new RemoteException("config is empty");
        }
        startVpnInternal(context, vpnConfig, "", "");
    }
    public static void startVpnInternal(Context context, String vpnConfig, String name, String password) throws RemoteException {
        ConfigParser cp = new ConfigParser();
        try {
            cp.parseConfig(new StringReader(vpnConfig));
            VpnProfile vp = cp.convertProfile();
            new StringBuilder().append("startVpnInternal: ==============").append(cp).append("\n").append(vp);
            vp.mName = "VPN";
            // checkProfile returns a string resource id; R.string.e7 is treated as passing, and
            // any other id is turned into the exception message below.
            if (vp.checkProfile(context) == R.string.e7) {
                vp.mProfileCreator = context.getPackageName();
                vp.mUsername = name;
                vp.mPassword = password;
                // Creator and credentials are set before the profile is stored as temporary and
                // launched, so the launch uses them.
                ProfileManager.setTemporaryProfile(context, vp);
                VPNLaunchHelper.startOpenVpn(vp, context);

            } else {
                throw new RemoteException(context.getString(vp.checkProfile(context)));
            }
        } catch (IOException | ConfigParser.ConfigParseError e) {
            throw new RemoteException(e.getMessage());
        }
    }
}
