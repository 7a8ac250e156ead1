// Stand-in for the OpenVPN for Android engine (not served by Maven Central): a profile holds what
// ConfigParser reads from a client config.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    public final UUID mUuid = UUID.randomUUID();

    public String getUUIDString() {
        return mUuid.toString();
    }
}
