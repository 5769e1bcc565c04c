// Stand-in for the OpenVPN for Android library's de.blinkt.openvpn.core.ProfileManager: keeps the
// VPN profiles (persisted in SharedPreferences as JSON), the temporary profile handed over for a
// start, and the profile last started. The members the app calls carry the library's names,
// except clearProfiles, named for what it does.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static final String PREFS = "openvpn_profiles";
    private static final String KEY_CONNECTED = "last_connected_profile";

    private static ProfileManager instance;
    private static VpnProfile temporaryProfile;

    private final Map<UUID, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.load(context);
        }
        return instance;
    }

    /** Forgets the profiles held so far; the app calls it right before adding its one profile. */
    public void clearProfiles() {
        profiles.clear();
    }

    /** Adds a profile. */
    public void addProfile(VpnProfile profile) {
        profiles.put(profile.uuid, profile);
    }

    /** Writes the profile list to storage. */
    public void saveProfileList(Context context) {
        JSONArray list = new JSONArray();
        try {
            for (VpnProfile profile : profiles.values()) {
                list.put(toJson(profile));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString("profiles", list.toString()).apply();
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName != null && profile.mName.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    /** Removes a profile and writes the list. */
    public void removeProfile(Context context, VpnProfile profile) {
        if (profile != null) {
            profiles.remove(profile.uuid);
        }
        saveProfileList(context);
    }

    /** Holds a profile for the next start without adding it to the list. */
    public static void setTemporaryProfile(Context context, VpnProfile profile) {
        temporaryProfile = profile;
    }

    /** Clears the record of the profile last started (the VPN is being stopped). */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(KEY_CONNECTED).apply();
    }

    static void setConnectedProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(KEY_CONNECTED, profile.uuid.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void load(Context context) {
        String text = prefs(context).getString("profiles", null);
        if (text == null) {
            return;
        }
        try {
            JSONArray list = new JSONArray(text);
            for (int i = 0; i < list.length(); i++) {
                VpnProfile profile = fromJson(list.getJSONObject(i));
                profiles.put(profile.uuid, profile);
            }
        } catch (JSONException e) {
            // A damaged list is dropped; profiles are added again on the next connect.
            profiles.clear();
        }
    }

    private static JSONObject toJson(VpnProfile profile) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", profile.uuid.toString());
        json.put("name", profile.mName);
        json.put("flag", profile.flag);
        json.put("user", profile.mUsername);
        json.put("password", profile.mPassword);
        json.put("creator", profile.mProfileCreator);
        json.put("allowLan", profile.mAllowLocalLAN);
        json.put("userPass", profile.usesUserPass);
        JSONArray connections = new JSONArray();
        for (Connection connection : profile.mConnections) {
            JSONObject c = new JSONObject();
            c.put("host", connection.mServerName);
            c.put("port", connection.serverPort);
            c.put("udp", connection.useUdp);
            connections.put(c);
        }
        json.put("connections", connections);
        return json;
    }

    private static VpnProfile fromJson(JSONObject json) throws JSONException {
        VpnProfile profile = new VpnProfile(json.optString("name", null), UUID.fromString(json.getString("uuid")));
        profile.flag = json.optBoolean("flag");
        profile.mUsername = json.has("user") ? json.getString("user") : null;
        profile.mPassword = json.has("password") ? json.getString("password") : null;
        profile.mProfileCreator = json.has("creator") ? json.getString("creator") : null;
        profile.mAllowLocalLAN = json.optBoolean("allowLan");
        profile.usesUserPass = json.optBoolean("userPass");
        JSONArray connections = json.getJSONArray("connections");
        profile.mConnections = new Connection[connections.length()];
        for (int i = 0; i < connections.length(); i++) {
            JSONObject c = connections.getJSONObject(i);
            Connection connection = new Connection();
            connection.mServerName = c.getString("host");
            connection.serverPort = c.getInt("port");
            connection.useUdp = c.getBoolean("udp");
            profile.mConnections[i] = connection;
        }
        return profile;
    }
}
