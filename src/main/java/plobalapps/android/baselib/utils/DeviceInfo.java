/*
 * Process-wide reader of two device identifiers, each read fresh on every call and returned as ""
 * rather than null when absent.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * Identifiers of this device sent with the init request.
 */
public class DeviceInfo {

    private static final String KEY_DEVICE_TOKEN = "device_token";

    private static DeviceInfo instance;

    private final Context context;

    private DeviceInfo(Context context) {
        // Application context only, so the singleton never keeps an activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    /**
     * The push token saved for this device, or "" when none has been saved.
     */
    public String getDeviceToken() {
        // Reads the private preferences file named after the package; this class only reads the
        // token and never writes it.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(KEY_DEVICE_TOKEN, "");
    }

    /**
     * The device's ANDROID_ID, which stands in for the MAC address (apps cannot read that any more).
     */
    public String getMacId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings may return null, as on a device with no ANDROID_ID; callers get "" instead.
        return id != null ? id : "";
    }
}
