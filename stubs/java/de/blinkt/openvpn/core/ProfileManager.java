// Stand-in for the OpenVPN engine's profile store (see VpnProfile): it keeps the profiles of this
// process in memory, the latest first for a lookup by name.
package de.blinkt.openvpn.core;

import android.content.Context;
import de.blinkt.openvpn.VpnProfile;
import java.util.ArrayList;
import java.util.List;

public class ProfileManager {
    private static ProfileManager instance;
    private final List<VpnProfile> profiles = new ArrayList<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.add(0, profile);
    }

    /** Profiles live in memory only, so there is nothing more to write. */
    public void saveProfile(Context context, VpnProfile profile) {
    }

    public void saveProfileList(Context context) {
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles) {
            if (profile.mName.equals(name)) return profile;
        }
        return null;
    }

    /** Nothing here reads which profile was used or connected last, so there is nothing to keep. */
    public static void updateLRU(Context context, VpnProfile profile) {
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}
