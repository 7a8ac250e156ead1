// Stand-in for the OpenVPN engine's profile store (see VpnProfile): it keeps the profiles of this
// process in memory by UUID.
package de.blinkt.openvpn.core;

import android.content.Context;
import de.blinkt.openvpn.VpnProfile;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    /** Profiles live in memory only, so there is nothing more to write. */
    public void saveProfile(Context context, VpnProfile profile) {
    }

    /**
     * Nothing is written; the engine keeps the profile list in shared preferences.
     */
    public void saveProfileList(Context context) {
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    /** Nothing here reads which profile was used or connected last, so there is nothing to keep. */
    public static void updateLRU(Context context, VpnProfile profile) {
    }

    /**
     * Empty here; the engine clears its stored connected profile.
     */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}
