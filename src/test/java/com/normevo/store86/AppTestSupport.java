/*
 * Static helpers for Robolectric tests of the app. startBackend must run first in each test: it
 * clears leftover requests, resets the singletons and points the base url at a local backend on
 * port 8086. bindService then wires the app's ShopifyService, or an intercepting messenger in
 * front of it, into the shadow application. waitFor and settle drive the main looper, where
 * HttpRequest posts its replies. The remaining helpers probe the app: setOnline shapes what
 * ConnectionDetector sees, http calls the backend as another device, and texts, resId and opened
 * read back what a screen shows or started.
 */
package com.normevo.store86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevo.store86.helpers.PriceFormatter;
import com.normevo.store86.services.ShopifyService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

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

    /**
     * System property key under which the running server's reset Runnable is kept; system
     * properties are shared by every class loader in the JVM.
     */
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
        // Must come before resetAppState, or a late reply from the previous test would write into
        // the fresh singletons.
        finishEarlierRequests();
        resetAppState();
        // Robolectric's device has no ANDROID_ID, which the requests send as the device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        // Null restores the base url from R.string.base_url, undoing any setBaseUrl that an
        // earlier test made.
        setBaseUrl(null);
        Object reset = System.getProperties().get(BACKEND_RESET);
        if (reset != null) {
            ((Runnable) reset).run();
            return;
        }
        final BackendServer server = start();
        // Stored as a Runnable, a JDK type every class loader shares, so the cast at reset time
        // works across loaders.
        System.getProperties().put(BACKEND_RESET, (Runnable) server::reset);
    }

    /**
     * Requests of an earlier test may still be on their way: their replies are let in now, before
     * the app's state is reset, so that none lands in the middle of this test.
     */
    private static void finishEarlierRequests() {
        long end = System.currentTimeMillis() + 10000;
        // Matches the name HttpRequest.send gives its worker thread, so this loops while any of
        // those workers is alive.
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("HttpRequest"))) {
            settle(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's singletons outlive a test in Robolectric's shared class loader, holding the last
     * test's context and store: each test starts from fresh ones.
     */
    private static void resetAppState() {
        try {
            for (Class<?> type : new Class<?>[] {PriceFormatter.class, DataManager.class, ConnectionDetector.class,
                    Utility.class, VariantHelper.class, DeviceInfo.class}) {
                // Each listed class must declare a static field named instance; a missing one
                // turns into an AssertionError.
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                // Null receiver because the field is static; ConnectionDetector, DataManager and
                // DeviceInfo then build a new instance on their next getInstance.
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // DataManager's static fields lie outside its instance, so they are cleared here
        // separately.
        DataManager.getSliderBanners().clear();
        DataManager.setSelectedAddress(null);
        AppGlobals.appConfig = new AppSettings();
    }

    // Another run on this machine may hold the port for a while: wait for it.
    private static BackendServer start() {
        // Retries every 500 ms for up to 5 minutes while BackendServer.start throws a
        // RuntimeException, then rethrows the last failure.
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
        // Any bindService call the app makes for ShopifyService now receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ShopifyService.class), service.onBind(null));
        return service;
    }

    /**
     * Binds a stand-in in front of the app's service: a request with code what goes to answer,
     * which gives the data of its reply, or null to let the service answer it.
     */
    public static void bindService(int what, Function<Message, Bundle> answer) {
        Messenger service = new Messenger(bindService().onBind(null));
        Messenger standIn = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            // answer is asked only for messages with code what; every other code goes straight to
            // the service.
            Bundle data = msg.what == what ? answer.apply(msg) : null;
            try {
                if (data == null) {
                    // Message.obtain(msg) copies what, the args, the data and replyTo, so the
                    // service replies to the original sender, not to this handler.
                    service.send(Message.obtain(msg));
                } else {
                    // The reply uses the same code and goes to the sender's replyTo; a message
                    // without replyTo would throw here.
                    Message reply = Message.obtain(null, what);
                    reply.setData(data);
                    msg.replyTo.send(reply);
                }
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
            return true;
        }));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShopifyService.class), standIn.getBinder());
    }

    /** Runs the main looper until the condition holds; replies from the backend arrive on it. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks due now on the main looper before each check, so a reply posted by a
            // worker thread is handled before the condition is read.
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
                // An interrupt restores the flag and returns without the condition having held, so
                // callers cannot assume it did.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Runs the main looper for a while without moving its clock, so that replies already on their
     * way (which nothing on screen shows) have come.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Wall-clock time, not looper time: for example, settle(20) keeps idling the looper and
        // sleeping 20 ms until about 20 ms have passed.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    public static void setOnline(boolean online) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Online installs a connected Wi-Fi network; offline clears the active network, so
        // ConnectionDetector.isConnected sees null and returns false.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Points the app's requests at url; null restores the backend stand-in's. */
    public static void setBaseUrl(String url) {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so a request started right after this call already reads
        // the new url.
        app.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE).edit()
                .putString("base_url", url != null ? url : app.getString(R.string.base_url)).commit();
    }

    /** A call on the backend as the given device, e.g. another shopper taking stock; returns the body. */
    public static String http(String device, String path) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // A plain blocking GET on the test thread, outside the app's HttpRequest, with the
            // App-Id and Api-Key headers taken from the app's resources.
            HttpURLConnection connection = (HttpURLConnection) new URL(app.getString(R.string.base_url) + path).openConnection();
            connection.setRequestProperty("App-Id", app.getString(R.string.app_id));
            connection.setRequestProperty("Api-Key", app.getString(R.string.api_key));
            connection.setRequestProperty("Device-Id", device);
            // Statuses of 400 and above are read from the error stream, so an error body is
            // returned rather than thrown.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The texts the user sees under view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown, non-empty TextViews count, and texts come in depth-first view order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The drawable an image view shows (the screens decode their hearts with BitmapFactory). */
    public static int resId(ImageView view) {
        // Works only for bitmap drawables created from a resource; any other drawable fails the
        // cast.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /** The screen the last tap opened, which must be screen. */
    public static Intent opened(Activity from, Class<?> screen) {
        // getNextStartedActivity consumes the intent, so each started screen can be checked only
        // once; if none was started, the intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
