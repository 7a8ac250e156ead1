// Stand-in for the OpenVPN engine's tunnel service (see VpnProfile); this machine has no VPN device.
// Started, it reports connecting and then connected; the "stop_self" broadcast makes it report not
// connected and stop.
package de.blinkt.openvpn.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.IBinder;

public class OpenVPNService extends VpnService {
    public static final String EXTRA_SERVER = "de.blinkt.openvpn.SERVER";

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(stopReceiver, new IntentFilter("stop_self"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String server = intent.getStringExtra(EXTRA_SERVER);
        VpnStatus.updateStateString("CONNECTING", server, 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        VpnStatus.updateStateString("CONNECTED", server, 0, ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets this binder; the engine's service returns it only for its START_SERVICE
        // action and otherwise defers to VpnService.
        return new IOpenVPNServiceInternal.Stub() {
        };
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }
}
