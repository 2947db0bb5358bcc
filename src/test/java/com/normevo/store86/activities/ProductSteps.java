/*
 * Shared setup and factories for the product tests. start() prepares the cart backend and turns on
 * linked options. product() parses a full Product from the backend's JSON, stub() builds an
 * incomplete one with only an id and a title, and idle() advances the main looper's clock.
 */
package com.normevo.store86.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.normevo.store86.AppTestSupport;
import com.normevo.store86.CartSteps;
import com.normevo.store86.services.ModelParser;

import org.json.JSONObject;

import java.time.Duration;

import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.utils.AppGlobals;

/** Steps shared by the product list, details and search tests. */
final class ProductSteps {

    private ProductSteps() {
    }

    /** The backend, the service and the linked options the init reply turns on. */
    static void start() {
        CartSteps.start();
        // Runs after CartSteps.start(), on the global appConfig the screens read.
        AppGlobals.appConfig.setLinkedOptions(true);
    }

    /** A product as the lists pass it on: complete, from the backend. */
    static Product product(String id) throws Exception {
        // Throws if the reply is not JSON; the id goes into the query string as given.
        return ModelParser.product(new JSONObject(AppTestSupport.http("h4", "product?id=" + id)));
    }

    /** A product as banners and categories pass it on: only id and title. */
    static Product stub(String id) {
        Product product = new Product();
        product.setId(id);
        product.setTitle(id);
        product.setComplete(false);
        return product;
    }

    /** Runs what the main looper has due in the given time (debounce, layout, menus, dialogs). */
    static void idle(long millis) {
        // Advances the main looper by millis, so delayed messages due within that span run and
        // later ones stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
