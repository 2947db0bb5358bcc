/*
 * Process-wide check of whether an active network is connected, asked fresh from
 * ConnectivityManager on every call rather than cached.
 */
package plobalapps.android.baselib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection (needs ACCESS_NETWORK_STATE).
 */
public class ConnectionDetector {

    private static ConnectionDetector instance;

    private final Context context;

    private ConnectionDetector(Context context) {
        // Keeps the application context, so the singleton never holds on to an activity that the
        // first caller passed.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls get the same instance whatever they pass.
     */
    public static synchronized ConnectionDetector getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionDetector(context);
        }
        return instance;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
