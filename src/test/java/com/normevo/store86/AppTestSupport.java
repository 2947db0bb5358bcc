package com.normevo.store86;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.normevo.store86.helpers.PriceFormatter;
import com.normevo.store86.services.ShopifyService;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import plobalapps.android.baselib.helper.Utility;
import plobalapps.android.baselib.helper.VariantHelper;
import plobalapps.android.baselib.network.ConnectionDetector;
import plobalapps.android.baselib.utils.AppGlobals;
import plobalapps.android.baselib.utils.AppSettings;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.DeviceInfo;

/**
 * What the tests share: the backend stand-in on this machine and the host's part of binding
 * ShopifyService.
 */
public final class AppTestSupport {

    private static final String BACKEND_RESET = "store86.backend.reset";

    private AppTestSupport() {
    }

    /**
     * Starts the backend stand-in once per JVM, clears its state for each later test, and points
     * the app's base url setting at it. Test classes may run in different class loaders, so the
     * server is reached through a Runnable kept in the system properties.
     */
    public static synchronized void startBackend() {
        Application app = RuntimeEnvironment.getApplication();
        resetAppState();
        // Robolectric's device has no ANDROID_ID, which the requests send as the device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        app.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE).edit()
                .putString("base_url", app.getString(R.string.base_url)).commit();
        Object reset = System.getProperties().get(BACKEND_RESET);
        if (reset != null) {
            ((Runnable) reset).run();
            return;
        }
        final BackendServer server = start();
        System.getProperties().put(BACKEND_RESET, (Runnable) server::reset);
    }

    /**
     * The app's singletons outlive a test in Robolectric's shared class loader, holding the last
     * test's context and store: each test starts from fresh ones.
     */
    private static void resetAppState() {
        try {
            for (Class<?> type : new Class<?>[] {PriceFormatter.class, DataManager.class, ConnectionDetector.class,
                    Utility.class, VariantHelper.class, DeviceInfo.class}) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DataManager.getSliderBanners().clear();
        DataManager.setSelectedAddress(null);
        AppGlobals.appConfig = new AppSettings();
    }

    // Another run on this machine may hold the port for a while: wait for it.
    private static BackendServer start() {
        long end = System.currentTimeMillis() + 300000;
        while (true) {
            try {
                return BackendServer.start(8086);
            } catch (RuntimeException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    /** The host's part: creates the app's service and hands its binder to bindService. */
    public static ShopifyService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        ShopifyService service = Robolectric.buildService(ShopifyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ShopifyService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper until the condition holds; replies from the backend arrive on it. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
