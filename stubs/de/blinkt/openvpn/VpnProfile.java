// Stand-in for the OpenVPN for Android library's de.blinkt.openvpn.VpnProfile (the engine is not
// rebuilt here). Holds what ConfigParser reads from a config plus the fields the app sets, the
// latter under the library's field names except flag, whose library name and meaning are not known.
package de.blinkt.openvpn;

import android.content.Context;
import android.text.TextUtils;

import com.alneno.net.android.R;

import java.util.UUID;

import de.blinkt.openvpn.core.Connection;

public class VpnProfile {
    /** Identity of the profile inside ProfileManager. */
    public final UUID uuid;
    /** Set by the app before it stores the profile (HomeFragment.startVpn). */
    public boolean flag;
    /** Profile name, the key of ProfileManager.getProfileByName. */
    public String mName = "converted Profile";
    /** User name and password for auth-user-pass. */
    public String mUsername;
    public String mPassword;
    /** Package of the app that created the profile. */
    public String mProfileCreator;
    /** Servers from the config's remote lines, in order. */
    public Connection[] mConnections = new Connection[0];
    /** Allow traffic to the local network outside the tunnel. */
    public boolean mAllowLocalLAN;
    /** The config asks for a user name and password (auth-user-pass). */
    public boolean usesUserPass;

    public VpnProfile(String name) {
        this(name, UUID.randomUUID());
    }

    public VpnProfile(String name, UUID uuid) {
        this.mName = name;
        this.uuid = uuid;
    }

    /**
     * Returns R.string.e7 when the profile can be started, otherwise the id of a message that
     * says what is missing.
     */
    public int checkProfile(Context context) {
        if (mConnections == null || mConnections.length == 0) {
            return R.string.home_vpn_no_remote;
        }
        for (Connection connection : mConnections) {
            if (TextUtils.isEmpty(connection.mServerName) || connection.serverPort <= 0 || connection.serverPort > 65535) {
                return R.string.home_vpn_bad_remote;
            }
        }
        return R.string.e7;
    }

    @Override
    public String toString() {
        return mName;
    }
}
