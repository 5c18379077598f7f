/*
 * On each connectivity broadcast, onReceive asks ConnectivityManager for the active network,
 * reduces it to one of three int codes, turns the code into a status text, logs it and hands text
 * and code to the listener in the static field. That field is shared by every receiver instance,
 * so the last setConnectionStateListener call decides who is told.
 */
package jaltetix.com.tw.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Receives connectivity changes and passes the new state to the single static listener.
 * Type 0 means no connection.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "NetworkChangeReceiver";

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * Only one listener at a time; the screen that sets it clears it when it goes away.
     */
    public static ConnectionStateListener connectionStateListener;

    public interface ConnectionStateListener {
        void onChange(String status, int type);
    }

    /**
     * Replaces any earlier listener; passing null stops delivery, since onReceive skips a null
     * listener.
     */
    public static void setConnectionStateListener(ConnectionStateListener listener) {
        connectionStateListener = listener;
    }

    /**
     * A missing or not-yet-connected network gives TYPE_NOT_CONNECTED, connected Wi-Fi gives
     * TYPE_WIFI, and any other connected type is reported as TYPE_MOBILE.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            }
            return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Any code other than TYPE_WIFI or TYPE_MOBILE falls through to the no-connection text.
     */
    private static String getConnectivityStatusString(int type) {
        if (type == TYPE_WIFI) {
            return "Wifi已連線";
        } else if (type == TYPE_MOBILE) {
            return "行動網路已連線";
        }
        return "無網路連線";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = getConnectivityStatus(context);
        String status = getConnectivityStatusString(type);
        Log.d(LOG_TAG, "status = " + status);
        if (connectionStateListener != null) {
            connectionStateListener.onChange(status, type);
        }
    }
}
