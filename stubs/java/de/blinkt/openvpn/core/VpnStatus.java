// Stand-in for the OpenVPN engine's status hub (see VpnProfile): it tells every listener each new
// state, and a new listener the last one.
package de.blinkt.openvpn.core;

import android.util.Log;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static synchronized void addStateListener(StateListener listener) {
        // A listener added twice is held twice and told each state twice; the engine's VpnStatus
        // skips a listener it already holds.
        listeners.add(listener);
        listener.updateState(lastState, lastMessage, lastResId, lastLevel);
    }

    public static synchronized void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        lastState = state;
        lastMessage = message;
        lastResId = resId;
        lastLevel = level;
        for (StateListener listener : listeners) listener.updateState(state, message, resId, level);
    }

    public static void logError(int resId) {
        Log.e("VpnStatus", "error, resource " + resId);
    }
}
