/*
 * Drives the app's bound service and cart screen from tests through static helpers. Call start
 * first, because request hands messages to the service's dispatcher and waits for an answer.
 * request is the single path for every call. It builds a Message carrying a reply Messenger on the
 * main looper, passes it to PriceFormatter's dispatch, and returns a copy of the first reply. add,
 * login and loggedIn only fill a Bundle, keyed by a "TAG" string from resources, and send it with
 * code 9 or 8. openCart and waitForCart launch the cart and hold until its views reflect
 * DataManager's cart. shown, text and row read what the screen shows.
 */
package com.normevo.store86;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.normevo.store86.activities.MainActivityContainer;
import com.normevo.store86.helpers.PriceFormatter;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.utils.DataManager;

/** Steps shared by the cart, login and checkout tests. */
public final class CartSteps {

    /**
     * Not instantiable; every member is static.
     */
    private CartSteps() {
    }

    public static void start() {
        AppTestSupport.startBackend();
        AppTestSupport.bindService();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends a request through the service's dispatcher and returns its first reply. */
    public static Bundle request(int what, Bundle data) {
        // Filled on the main looper by the reply handler below. Only the first entry is returned;
        // later replies are collected and ignored.
        final List<Bundle> replies = new ArrayList<>();
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                // The data is copied because the looper recycles the Message once handleMessage
                // returns, which would empty the Bundle it holds.
                replies.add(new Bundle(reply.getData()));
            }
        });
        PriceFormatter.getInstance(app()).dispatch(msg);
        // Blocks until at least one reply has arrived. If none ever comes, replies.get(0) is never
        // reached.
        AppTestSupport.waitFor(() -> !replies.isEmpty());
        return replies.get(0);
    }

    /** Adds a variant as the product screens do, with no variant index (-1). */
    public static Bundle add(String productId, String variantId, int quantity) {
        Product product = new Product();
        product.setId(productId);
        CartItem item = new CartItem();
        item.setProduct(product);
        item.setVariantPosition(-1);
        item.setVariantId(variantId);
        item.setQuantity(quantity);
        Bundle data = new Bundle();
        // The service reads the action from "TAG" and the item from the key named by
        // R.string.cart_item. Both keys are resolved from resources, so they follow whatever those
        // strings hold.
        data.putString("TAG", app().getString(R.string.add));
        data.putSerializable(app().getString(R.string.cart_item), item);
        // Sent with code 9; the returned Bundle is the service's first reply, unexamined here.
        return request(9, data);
    }

    public static Bundle login(String email, String password) {
        Bundle data = new Bundle();
        data.putString("TAG", app().getString(R.string.tag_login));
        data.putString("email", email);
        data.putString("password", password);
        return request(8, data);
    }

    public static boolean loggedIn() {
        Bundle data = new Bundle();
        data.putString("TAG", app().getString(R.string.is_user_loged_in));
        // The answer is read back under the same resource string that was sent as the TAG. A reply
        // without that key gives getBoolean's default, false.
        return request(8, data).getBoolean(app().getString(R.string.is_user_loged_in));
    }

    /** Opens the cart in MainActivityContainer. */
    public static MainActivityContainer openCart() {
        // feature_details is a JSON string naming the feature and container_id "2", which
        // MainActivityContainer reads to choose the screen it hosts.
        Intent intent = new Intent(app(), MainActivityContainer.class)
                .putExtra("feature_details", "{\"feature_name\":\"Shopping Cart\",\"container_id\":\"2\"}");
        // setup() takes the activity through create, start and resume before the wait begins.
        return waitForCart(Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get());
    }

    /**
     * Waits until the cart shows its lines and totals, or its empty view when it has none, and
     * the replies still on their way (each rebuilds the list) have come.
     */
    public static <T extends android.app.Activity> T waitForCart(T activity) {
        // Three things must hold. The progress bar must be GONE. If DataManager holds no cart
        // items, the empty layout must be VISIBLE. Otherwise the total's text must be non-empty.
        // The branch is chosen from the store, not the screen, so a screen that disagrees with the
        // store keeps waiting.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.cart_progressBar).getVisibility() == View.GONE
                && (DataManager.getInstance(app()).getCartItems().isEmpty() ? shown(activity, R.id.shopping_cart_page_empty_RelativeLayout)
                : !text(activity, R.id.txtview_total).isEmpty()));
        // The condition can already hold while later replies are still rebuilding the list, so a
        // fixed 300 pause follows before the activity is handed back.
        AppTestSupport.settle(300);
        return activity;
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false. An id missing from the tree makes
     * findViewById return null and this throws.
     */
    public static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static boolean shown(android.app.Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        // The view must be a TextView, or the cast throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A row of the cart list; the last one is the footer. */
    public static View row(android.app.Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.layout_shopping_cart_items);
        // A RecyclerView only has holders for laid-out rows. Scrolling first and then waiting lets
        // rows off screen be bound before their holder is read. position must lie within the
        // adapter's count, or the wait never ends.
        list.scrollToPosition(position);
        AppTestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
