// Stand-in for the OpenVPN engine's service interface (see OpenVPNService).
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;

public interface IOpenVPNServiceInternal {
    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            // A remote binder gives null; AIDL would wrap it.
            return binder instanceof IOpenVPNServiceInternal ? (IOpenVPNServiceInternal) binder : null;
        }
    }
}
