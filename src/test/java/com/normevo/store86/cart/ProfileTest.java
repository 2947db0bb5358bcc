/*
 * Robolectric tests of the favourites list and the My Account tab, with static helpers that
 * MoreTest also imports. startApp resets the state every test begins from: CartSteps.start, a
 * welcome screen run until it finishes, and an empty local wish list and cart in the DataManager
 * singleton. keepFavourites seeds favourites on the device by id only, and the favourites page
 * fills in their details by syncing with the backend. Tests call the backend directly as device
 * test-device to set up carts and orders and to check what the server holds. The row helpers read
 * the RecyclerView by adapter position, and waitForRows polls until both the titles and the row
 * count match.
 */
package com.normevo.store86.cart;

import static com.normevo.store86.CartSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevo.store86.AppTestSupport;
import com.normevo.store86.CartSteps;
import com.normevo.store86.MainMenuTypeThree;
import com.normevo.store86.R;
import com.normevo.store86.activities.CashbackActivity;
import com.normevo.store86.activities.MainActivityContainer;
import com.normevo.store86.activities.MyAddressesActivity;
import com.normevo.store86.activities.MyOrdersActivity;
import com.normevo.store86.activities.SettingsActivity;
import com.normevo.store86.activities.WelcomeActivity;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.utils.AppGlobals;
import plobalapps.android.baselib.utils.DataManager;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        startApp();
    }

    /** As the app starts on a device: the init reply applies the store's settings. */
    static void startApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Resets the shared cart state before the app starts again.
        CartSteps.start();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The welcome screen finishes only after the init reply has applied the store settings, so
        // tests start from a configured app.
        AppTestSupport.waitFor(welcome::isFinishing);
        // Cleared after the welcome screen, so each test seeds its own favourites and cart.
        DataManager.getInstance(app).getWishList().clear();
        DataManager.getInstance(app).getCartItems().clear();
    }

    /** A call on the backend as this device. */
    static String backend(String path) {
        // Uses the same device id that the settings screen reports, so backend state set here is
        // the state the app sees.
        return AppTestSupport.http("test-device", path);
    }

    /** The text of the account screen the click opens, once shown. */
    static String open(Activity from, View clicked, Class<? extends Activity> screen) {
        clicked.performClick();
        // opened returns the intent that from started for screen; the screen is then built from
        // that intent, which also carries its extras.
        Activity page = Robolectric.buildActivity(screen, AppTestSupport.opened(from, screen)).setup().get();
        TextView text = page.findViewById(R.id.account_page_textview);
        // The text is filled in asynchronously; reading it before it arrives would return an empty
        // string.
        AppTestSupport.waitFor(() -> text.length() > 0);
        return text.getText().toString();
    }

    // Favourites kept on the device: before the sync only their ids are known.
    private void keepFavourites(String... ids) {
        for (String id : ids) {
            Product product = new Product();
            // Only the id is set. Name, price and image come from the sync, which is why
            // waitForRows matches titles.
            product.setId(id);
            DataManager.getInstance(app).getWishList().add(new WishListItem(product));
        }
    }

    private View openFavourites() {
        // container_id 5 selects the favourites page inside the container.
        Intent intent = new Intent(app, MainActivityContainer.class)
                .putExtra("feature_details", "{\"feature_name\":\"Favourites\",\"container_id\":\"5\"}");
        return Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get().findViewById(R.id.container);
    }

    private static View row(View page, int position) {
        // findViewHolderForAdapterPosition returns null for positions not laid out yet, so row
        // returns null instead of throwing.
        RecyclerView.ViewHolder holder = ((RecyclerView) page.findViewById(R.id.recyclelist_layout_favorite))
                .findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static int rows(View page) {
        return ((RecyclerView) page.findViewById(R.id.recyclelist_layout_favorite)).getAdapter().getItemCount();
    }

    private static void waitForRows(View page, String... titles) {
        AppTestSupport.waitFor(() -> {
            for (int i = 0; i < titles.length; i++) {
                // The null check runs again on every poll, so rows still being bound only delay
                // the wait and never fail it.
                if (row(page, i) == null || !titles[i].equals(text(row(page, i), R.id.txtView_product_name))) {
                    return false;
                }
            }
            // The count is checked last, so extra rows fail the wait: three rows against two
            // expected titles never match.
            return rows(page) == titles.length;
        });
    }

    /** Taps a button of the dialog shown last. */
    static void tap(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The last dialog may be a platform or a support AlertDialog. These types are unrelated,
        // hence the instanceof; any other dialog class throws ClassCastException.
        Button view = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(button)
                : ((AlertDialog) dialog).getButton(button);
        view.performClick();
        // Runs the work the button click posted, such as dismissing the dialog and its listener's
        // follow-up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String cartVariant(int line) throws Exception {
        // line indexes the server's cart items in order: 0 is the first item added in the test.
        return new JSONObject(backend("cart")).getJSONArray("items").getJSONObject(line).getString("variant_id");
    }

    static int favouritesOnServer() throws Exception {
        return new JSONObject(backend("wishlist")).getJSONArray("products").length();
    }

    private static void tapChip(Dialog chooser, String value) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches labels that merely contain the value, ignoring case, so the
        // stream keeps only exact matches. It then taps the label's parent, the chip itself. If
        // nothing matches, get() throws NoSuchElementException.
        chooser.findViewById(R.id.activity_product_options_LinearLayout).findViewsWithText(found, value, View.FIND_VIEWS_WITH_TEXT);
        found.stream().filter(v -> ((TextView) v).getText().toString().equals(value))
                .map(v -> (View) v.getParent()).findFirst().get().performClick();
    }

    @Test
    public void cartsFavouritesLinkOpensThemSyncedWithTheStore() throws Exception {
        keepFavourites("1001", "1009");
        // The cart in a container (opened from a product page) links to favourites in another.
        backend("cart/add?product_id=1011&variant_id=1011-1&quantity=1");
        Intent intent = new Intent(app, MainActivityContainer.class)
                .putExtra("feature_details", "{\"feature_name\":\"Shopping Cart\",\"container_id\":\"2\"}");
        MainActivityContainer cart = Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get();
        // The link view appears only once the cart page has loaded, so the wait comes before the
        // click.
        AppTestSupport.waitFor(() -> cart.findViewById(R.id.shopping_cart_faviorite_view) != null);
        cart.findViewById(R.id.shopping_cart_faviorite_view).performClick();
        MainActivityContainer favourites = Robolectric.buildActivity(MainActivityContainer.class,
                shadowOf(cart).getNextStartedActivity()).setup().get();
        assertEquals("Favourites", favourites.getTitle().toString());
        View page = favourites.findViewById(R.id.container);

        waitForRows(page, "Linen Shirt", "Woven Straw Tote");
        // Favourites only: no tabs and no account part outside the main screen.
        assertEquals(View.GONE, page.findViewById(R.id.layout_buttons).getVisibility());
        View shirt = row(page, 0);
        assertTrue(((ImageView) shirt.findViewById(R.id.imageview_share_icon)).getDrawable() != null);
        assertEquals("$24.00", text(shirt, R.id.txt_price_discounted));
        assertEquals("20% off", text(shirt, R.id.txt_discount_percent));
        // After the sync, the server holds both favourites kept on the device.
        assertEquals(2, favouritesOnServer());
    }

    @Test
    public void removingAFavouriteAsksFirst() throws Exception {
        keepFavourites("1001", "1009");
        View page = openFavourites();
        waitForRows(page, "Linen Shirt", "Woven Straw Tote");

        row(page, 0).findViewById(R.id.imgView_remove_product).performClick();
        assertEquals(app.getString(R.string.should_remove_item_fav),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Declining leaves both rows in place.
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows(page));

        row(page, 0).findViewById(R.id.imgView_remove_product).performClick();
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Item removed from favourites", ShadowToast.getTextOfLatestToast());
        waitForRows(page, "Woven Straw Tote");
        // Confirming removes the favourite on the server as well.
        assertEquals(1, favouritesOnServer());
    }

    @Test
    public void addingAFavouriteToTheCartLetsTheUserChooseItsVariant() throws Exception {
        keepFavourites("1001", "1009");
        View page = openFavourites();
        waitForRows(page, "Linen Shirt", "Woven Straw Tote");

        // The shirt comes in colours and sizes: the chooser opens on its first variant.
        row(page, 0).findViewById(R.id.btn_add_to_cart).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        tapChip(chooser, "Blue");
        chooser.findViewById(R.id.btn_add_edited_item).performClick();
        // Blue alone leaves the size open, so adding is refused with a prompt.
        assertEquals("Please Select Size", ShadowToast.getTextOfLatestToast());
        tapChip(chooser, "M");
        chooser.findViewById(R.id.btn_add_edited_item).performClick();

        // Added: the favourite moves to the cart.
        waitForRows(page, "Woven Straw Tote");
        assertEquals("Added to cart", ShadowToast.getTextOfLatestToast());
        // Blue with M resolves to variant 1001-3.
        assertEquals("1001-3", cartVariant(0));
        // The favourite moved into the cart is also removed on the server.
        assertEquals(1, favouritesOnServer());

        // Nothing to choose for the tote: it goes straight in, with only the progress dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        row(page, 0).findViewById(R.id.btn_add_to_cart).performClick();
        AppTestSupport.waitFor(() -> rows(page) == 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.profile_page_fav_empty_RelativeLayout).getVisibility());
        // Index 1, because the shirt is already the first line in the cart.
        assertEquals("1009-1", cartVariant(1));
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

        // With the variant filter off, the chosen variant goes in as well.
        AppGlobals.appConfig.setLinkedOptions(false);
        keepFavourites("1001");
        View again = openFavourites();
        waitForRows(again, "Linen Shirt");
        row(again, 0).findViewById(R.id.btn_add_to_cart).performClick();
        chooser = ShadowDialog.getLatestDialog();
        tapChip(chooser, "Red");
        tapChip(chooser, "L");
        chooser.findViewById(R.id.btn_add_edited_item).performClick();
        AppTestSupport.waitFor(() -> rows(again) == 0);
        // Red with L resolves to 1001-2, the third line in the cart.
        assertEquals("1001-2", cartVariant(2));
    }

    @Test
    public void addingToTheCartWaitsForTheSyncAndNeedsTheNetwork() throws Exception {
        keepFavourites("1009");
        View page = openFavourites();
        // Tapped before the sync reply: the add is made once the list is in.
        row(page, 0).findViewById(R.id.btn_add_to_cart).performClick();
        AppTestSupport.waitFor(() -> rows(page) == 0);
        assertEquals("1009-1", cartVariant(0));

        keepFavourites("1011");
        AppTestSupport.setOnline(false);
        View offline = openFavourites();
        // The row appears while offline, from the item kept on the device.
        AppTestSupport.waitFor(() -> row(offline, 0) != null);
        int dialogs = ShadowDialog.getShownDialogs().size();
        row(offline, 0).findViewById(R.id.btn_add_to_cart).performClick();
        assertEquals(app.getString(R.string.internet_unavailble), ShadowToast.getTextOfLatestToast());
        // Offline the tap only shows a toast: no chooser and no progress dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Only the earlier 1009 line is on the server; the offline tap added nothing.
        assertEquals(1, new JSONObject(backend("cart")).getJSONArray("items").length());
    }

    /**
     * Set by openMyAccount, so tests can pause and resume the main activity.
     */
    private ActivityController<MainMenuTypeThree> controller;

    private MainMenuTypeThree openMyAccount() {
        controller = Robolectric.buildActivity(MainMenuTypeThree.class).setup();
        MainMenuTypeThree main = controller.get();
        main.findViewById(R.id.main_menu_tab_profile).performClick();
        // The store has a My Account part (15): the tabs appear.
        AppTestSupport.waitFor(() -> main.findViewById(R.id.layout_buttons).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.txtView_My_Account).performClick();
        // Switching to My Account hides the favourites list.
        assertEquals(View.GONE, main.findViewById(R.id.recyclelist_layout_favorite).getVisibility());
        return main;
    }

    @Test
    public void myAccountTabOpensOrdersCashbackAddressesAndSettings() throws Exception {
        // A paid order gives the customer an order and cashback.
        backend("cart/add?product_id=1009&variant_id=1009-1&quantity=1");
        backend("addresses/add?name=Jane&line1=1+High+St&city=Leeds&zip=LS1");
        // The order is created for the address just added, then marked done, which gives the
        // customer an order and cashback.
        String order = new JSONObject(backend("orders/create?address_id=a1")).getString("order_id");
        backend("checkout/done?order=" + order);
        // The balance is read from the server so it can be compared with the screen's formatted
        // text.
        double balance = new JSONObject(backend("cashback")).getDouble("balance");
        keepFavourites("1001");

        MainMenuTypeThree main = openMyAccount();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_my_account).getVisibility());
        String orders = open(main, main.findViewById(R.id.layout_my_orders), MyOrdersActivity.class);
        assertTrue(orders, orders.startsWith("Order " + order + "\n") && orders.contains(" · paid · $"));
        // Back from an account screen, and after the favourites' sync: the account part only.
        controller.pause().resume();
        AppTestSupport.settle(300);
        View favourites = main.findViewById(R.id.recyclelist_layout_favorite);
        assertEquals(View.GONE, favourites.getVisibility());
        assertTrue(main.findViewById(R.id.layout_my_account).isShown());
        // Two decimals: a balance of 4.8 reads Cashback balance: $4.80.
        assertEquals(String.format("Cashback balance: $%.2f", balance),
                open(main, main.findViewById(R.id.layout_my_cashback), CashbackActivity.class));
        main.findViewById(R.id.layout_my_addresses).performClick();
        // Only the start of the addresses screen is checked, not its contents.
        AppTestSupport.opened(main, MyAddressesActivity.class);
        assertEquals("Server: http://127.0.0.1:8086/\nDevice id: test-device",
                open(main, main.findViewById(R.id.layout_my_settings), SettingsActivity.class));

        // Another tab and back: the tab opens on the favourites again.
        main.findViewById(R.id.main_menu_tab_home).performClick();
        main.findViewById(R.id.main_menu_tab_profile).performClick();
        View page = main.findViewById(R.id.main_menu_content);
        waitForRows(page, "Linen Shirt");
        assertTrue(page.findViewById(R.id.recyclelist_layout_favorite).isShown());
    }

    @Test
    public void myAccountInWebViewModeShowsTheAccountPage() {
        // A global flag; the finally block turns it off again so later tests in the same run start
        // without it.
        AppGlobals.appConfig.setMyAccountWebView(true);
        try {
            MainMenuTypeThree main = openMyAccount();
            assertEquals(View.VISIBLE, main.findViewById(R.id.profile_page_my_account_RelativeLayout).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.profile_page_scrollview).getVisibility());
            WebView account = main.findViewById(R.id.profile_page_my_account_webview);
            // In this mode the account page loads from the backend's account path under BASE.
            assertEquals("http://127.0.0.1:8086/account", shadowOf(account).getLastLoadedUrl());
        } finally {
            AppGlobals.appConfig.setMyAccountWebView(false);
        }
    }
}
