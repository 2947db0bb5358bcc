/*
 * Shared helpers kept in one lazily made instance that holds the application context, so no
 * caller's screen is retained. Besides the theme colour read from resources, it formats prices,
 * checks email and phone input, gives a per-process session id and writes screen and event hits to
 * the log.
 */
package plobalapps.android.baselib.helper;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.normevo.store86.R;

import java.util.Locale;
import java.util.UUID;

/**
 * App helper: theme colour, amount formatting, input checks and analytics calls.
 *
 * No analytics service runs in this build: trackScreen and trackEvent are a plain stand-in
 * that only writes the hit to the log (tag "Analytics").
 */
public class Utility {

    private static final String ANALYTICS_TAG = "Analytics";

    private static Utility instance;

    private final Context context;
    private String sessionId;

    private Utility(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls get the same instance whatever they pass.
     */
    public static synchronized Utility getInstance(Context context) {
        if (instance == null) {
            instance = new Utility(context);
        }
        return instance;
    }

    /**
     * The app's accent colour (the title bar background).
     */
    public int getThemeColor() {
        return ContextCompat.getColor(context, R.color.title_background_color);
    }

    public void trackScreen(String screenName) {
        Log.d(ANALYTICS_TAG, "screen: " + screenName);
    }

    public void trackEvent(String category, String action, String label, long value) {
        Log.d(ANALYTICS_TAG, "event: " + category + " / " + action + " / " + label + " / " + value);
    }

    public void trackEvent(String category, String action, String label, long value, String eventName) {
        Log.d(ANALYTICS_TAG, "event " + eventName + ": " + category + " / " + action + " / " + label + " / " + value);
    }

    /**
     * Writes an amount with two decimals ("99.5" gives "99.50"); text that is not a number is
     * returned as it is.
     */
    public String formatAmount(String amount) {
        if (TextUtils.isEmpty(amount)) {
            return amount;
        }
        try {
            // Locale.US keeps the decimal point as "." on any device, and surrounding spaces are
            // dropped, so " 12 " gives "12.00".
            return String.format(Locale.US, "%.2f", Double.parseDouble(amount.trim()));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    /**
     * An id for this run of the app, the same for every call until the process ends.
     */
    public synchronized String getSessionId() {
        // Made on the first call; synchronized so two threads racing here still share one id.
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    public boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * A phone number of 7 to 15 digits, optionally with a leading "+" and separators.
     */
    public boolean isValidMobile(String mobile) {
        // The digit count bounds the length the pattern leaves open, skipping "+" and separators:
        // "+1 234-5678" has 8 digits and passes, while "12345" fails.
        if (TextUtils.isEmpty(mobile) || !Patterns.PHONE.matcher(mobile.trim()).matches()) {
            return false;
        }
        int digits = 0;
        for (int i = 0; i < mobile.length(); i++) {
            if (Character.isDigit(mobile.charAt(i))) {
                digits++;
            }
        }
        return digits >= 7 && digits <= 15;
    }
}
