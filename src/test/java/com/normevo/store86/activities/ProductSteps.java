package com.normevo.store86.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;

import com.normevo.store86.AppTestSupport;
import com.normevo.store86.CartSteps;
import com.normevo.store86.R;
import com.normevo.store86.services.ModelParser;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.utils.AppGlobals;

/** Steps shared by the product list, details and search tests. */
final class ProductSteps {

    private ProductSteps() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The backend, the service and the linked options the init reply turns on. */
    static void start() {
        AppTestSupport.startBackend();
        AppTestSupport.bindService();
        AppGlobals.appConfig.setLinkedOptions(true);
    }

    /** A product as the lists pass it on: complete, from the backend. */
    static Product product(String id) throws Exception {
        return ModelParser.product(new JSONObject(CartSteps.http("h4", "product?id=" + id)));
    }

    /** A product as banners and categories pass it on: only id and title. */
    static Product stub(String id) {
        Product product = new Product();
        product.setId(id);
        product.setTitle(id);
        product.setComplete(false);
        return product;
    }

    static void setOnline(boolean online) {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Points the service's requests at url; null restores the backend's. */
    static void setBaseUrl(String url) {
        app().getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE).edit()
                .putString("base_url", url != null ? url : app().getString(R.string.base_url)).commit();
    }

    /** The drawable an image view shows (the screens decode their hearts with BitmapFactory). */
    static int resId(ImageView view) {
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /** Runs what the main looper has due in the given time (debounce, layout, menus, dialogs). */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the replies on their way arrive without advancing the clock. */
    static void settle() {
        long until = System.currentTimeMillis() + 1000;
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
    }
}
