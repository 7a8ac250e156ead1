// Stand-in for the OpenVPN engine's launcher (see VpnProfile): it starts OpenVPNService for a profile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        // Sends host:port; the engine sends the profile UUID.
        intent.putExtra(OpenVPNService.EXTRA_SERVER, profile.mServerName + ":" + profile.mServerPort);
        context.startService(intent);
    }
}
