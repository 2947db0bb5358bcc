/*
 * Drives the product list screen against the local test backend. Each test builds ProductActivity
 * from an intent carrying either a category or search results, then waits for the RecyclerView
 * adapter to reach an expected size. It then taps the sort, filter, menu, cart, wishlist and share
 * controls and checks the rows, views and started intents. open() replaces the shared controller,
 * activity and list fields, so row(), title() and count() always read the screen opened last. The
 * adapter counts one footer row after the products, so five products show as a count of 6.
 */
package com.normevo.store86.activities;

import static com.normevo.store86.AppTestSupport.opened;
import static com.normevo.store86.AppTestSupport.resId;
import static com.normevo.store86.AppTestSupport.setBaseUrl;
import static com.normevo.store86.AppTestSupport.setOnline;
import static com.normevo.store86.CartSteps.app;
import static com.normevo.store86.CartSteps.shown;
import static com.normevo.store86.CartSteps.text;
import static com.normevo.store86.activities.ProductSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevo.store86.AppTestSupport;
import com.normevo.store86.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.SortOption;
import plobalapps.android.baselib.utils.DataManager;

@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

    /**
     * Replaced on every open(); kept so tests can drive pause, resume and newIntent on the same
     * activity.
     */
    private ActivityController<ProductActivity> controller;
    private ProductActivity activity;
    /**
     * RecyclerView of the activity opened last; null until open() has run.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        // Prepares the shared backend and service before every test, so each test opens its screen
        // from a known state.
        ProductSteps.start();
    }

    // 10 "Men": 5 products; 72 "Under $50": 9 products, 6 a page. Both sort price-asc.
    private void open(String id) {
        // The category model carries the sort order the screen starts with; the ID and title
        // extras go alongside it.
        CategoryModel category = new CategoryModel();
        category.setId(id);
        category.setSortOrder("price-asc");
        open(new Intent(app(), ProductActivity.class).putExtra("ID", id).putExtra("title", "T").putExtra("categorymodel", category));
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the first load
        // has already been asked for when this returns.
        controller = Robolectric.buildActivity(ProductActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.product_recyclerview);
    }

    private void openMen() {
        open("10");
        // Five Men products plus the footer row give 6, which means the first page has arrived.
        AppTestSupport.waitFor(() -> count() == 6);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // throws unless the row is on screen; tests wait for such rows before reading them.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return text(row(position), R.id.txt_product_title);
    }

    private int count() {
        // Zero while no adapter is attached, so waitFor conditions can poll before the first load
        // completes.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static Intent search(String title, String... titles) {
        // Each title becomes a stub whose id and title are both that title; no titles give an
        // empty list.
        ArrayList<Product> products = new ArrayList<Product>();
        for (String name : titles) {
            products.add(stub(name));
            products.get(products.size() - 1).setTitle(name);
        }
        // ACTION_SEARCH with the products in product_list makes the screen show them as given
        // instead of loading a category.
        return new Intent(Intent.ACTION_SEARCH).setClass(app(), ProductActivity.class).putExtra("title", title).putExtra("product_list", products);
    }

    /** Opens the filter screen, taps the named values and leaves it by Apply or back; the list gets the result. */
    private void filter(boolean apply, String... values) {
        click(R.id.linear_layout_filter);
        // The tap only records the started intent; the filter activity is then built from that
        // intent here, since it is not launched on its own.
        Intent started = shadowOf(activity).getNextStartedActivity();
        FilterActivity2 filters = Robolectric.buildActivity(FilterActivity2.class, started).setup().get();
        ViewGroup rows = filters.findViewById(R.id.filter_options_layout);
        for (String value : values) {
            for (int i = 0; i < rows.getChildCount(); i++) {
                // Rows without a textView_filter are skipped, and every row whose label equals a
                // value is tapped, so a value given twice is tapped twice.
                if (rows.getChildAt(i).findViewById(R.id.textView_filter) != null && text(rows.getChildAt(i), R.id.textView_filter).equals(value)) {
                    rows.getChildAt(i).performClick();
                }
            }
        }
        if (apply) {
            filters.findViewById(R.id.filter_apply_button).performClick();
        } else {
            filters.onBackPressed();
        }
        // Both Apply and back must finish the filter screen, or the test fails here.
        assertTrue(filters.isFinishing());
        // The result goes back as RESULT_OK in both cases, using whatever result intent the filter
        // screen set, the way onActivityResult would receive it.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
    }

    private int filterColor() {
        // Colour of the first textView_filter in the list screen: grey with no filter active,
        // blackish_green with one.
        return ((TextView) activity.findViewById(R.id.textView_filter)).getCurrentTextColor();
    }

    @Test
    public void sortDialogReloadsTheListInTheChosenOrder() {
        open("72");
        // 10 is all nine products plus the footer, so both pages are in before sorting.
        AppTestSupport.waitFor(() -> count() == 10);
        assertEquals("Linen Shirt", title(0));
        click(R.id.linear_layout_sort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens with position 1 checked; choosing position 2 reloads the list in that
        // order, which puts Floral Wrap Dress first.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(2);
        // Waits until the reloaded list holds at least one product besides the footer row.
        AppTestSupport.waitFor(() -> count() > 1);
        assertEquals("Floral Wrap Dress", title(0));
        assertEquals("Canvas Sneakers", title(1));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        open("72");
        AppTestSupport.waitFor(() -> count() >= 7);
        // Scrolling to position 6, the footer after the first six products, asks for the second
        // page; 9 products plus the footer give 10.
        list.scrollToPosition(6);
        AppTestSupport.waitFor(() -> count() == 10);
        list.scrollToPosition(9);
        // Row 8 is bound only once the scroll lays it out, so the test waits for its view holder
        // before reading the title.
        AppTestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(8) != null);
        assertEquals("Floral Wrap Dress", title(8));
    }

    @Test
    public void filterScreenRoundTripFiltersTheList() {
        openMen();
        assertEquals(activity.getResources().getColor(R.color.gray_icon), filterColor());
        // Khaki leaves one product, a count of 2 with the footer, and turns the filter label
        // blackish_green.
        filter(true, "Khaki");
        AppTestSupport.waitFor(() -> count() == 2);
        assertEquals("Slim Chino Trousers", title(0));
        assertEquals(activity.getResources().getColor(R.color.blackish_green), filterColor());

        // Tapping Khaki again clears it; leaving by back still delivers the result, bringing back
        // all 6 rows and the grey label.
        filter(false, "Khaki");
        AppTestSupport.waitFor(() -> count() == 6);
        assertEquals(activity.getResources().getColor(R.color.gray_icon), filterColor());
    }

    @Test
    public void menuTogglesGridAndListRows() {
        openMen();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The first toggle switches to grid rows, which name the product in txtView_product_name;
        // the second returns to list rows read through title(). idle(100) lets the menu action and
        // the relayout run.
        toolbar.getMenu().performIdentifierAction(R.id.action_product_grid_list_view, 0);
        idle(100);
        assertEquals("Linen Shirt", text(row(0), R.id.txtView_product_name));
        toolbar.getMenu().performIdentifierAction(R.id.action_product_grid_list_view, 0);
        idle(100);
        assertEquals("Linen Shirt", title(0));
    }

    @Test
    public void cartBadgeCountsTheCartAndOpensIt() throws Exception {
        ArrayList<CartItem> cart = new ArrayList<CartItem>();
        cart.add(new CartItem());
        cart.add(new CartItem());
        // Two items sit in the cart before the screen opens, so the badge must read 2.
        DataManager.getInstance(app()).setCartItems(cart);
        openMen();
        TextView badge = activity.findViewById(R.id.cart_custom_menu_textView);
        assertEquals("2", badge.getText().toString());
        ((View) badge.getParent()).performClick();
        Intent started = opened(activity, MainActivityContainer.class);
        assertEquals("2", new JSONObject(started.getStringExtra("feature_details")).getString("container_id"));

        // Back from the cart (or a product): the badge shows the cart as it is now.
        cart.add(new CartItem());
        // pause().resume() brings the screen back to the front, where the badge is recomputed: 3
        // after the add, and hidden once the cart is empty.
        controller.pause().resume();
        assertEquals("3", badge.getText().toString());
        cart.clear();
        controller.pause().resume();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void heartTogglesTheWishlist() {
        openMen();
        // The first tap adds row 0, and the heart turns to like_icon_hover once that completes;
        // the second tap removes it and restores like_icon.
        row(0).findViewById(R.id.imageview_wish_icon).performClick();
        assertEquals("Adding to wishlist", ShadowToast.getTextOfLatestToast());
        AppTestSupport.waitFor(() -> resId((ImageView) row(0).findViewById(R.id.imageview_wish_icon)) == R.drawable.like_icon_hover);
        row(0).findViewById(R.id.imageview_wish_icon).performClick();
        assertEquals("Removing from wishlist", ShadowToast.getTextOfLatestToast());
        AppTestSupport.waitFor(() -> resId((ImageView) row(0).findViewById(R.id.imageview_wish_icon)) == R.drawable.like_icon);
    }

    @Test
    public void shareSendsTheProductLink() {
        openMen();
        assertTrue(((ImageView) row(0).findViewById(R.id.imageview_share_icon)).getDrawable() != null);
        row(0).findViewById(R.id.imageview_share_icon).performClick();
        // The share tap starts a chooser, and its EXTRA_INTENT carries the text, ending with the
        // title and the product URL on the test backend.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Linen Shirt.\n\nhttp://127.0.0.1:8086/products/1001"));
    }

    @Test
    public void tappingAProductOpensItsDetails() {
        openMen();
        // Row 1 is the second product, 1002; the started intent carries it under TAG, with an ID
        // extra of 0.
        row(1).performClick();
        Intent started = opened(activity, ProductDetailsActivity.class);
        assertEquals("1002", ((Product) started.getSerializableExtra("TAG")).getId());
        assertEquals(0, started.getIntExtra("ID", -1));
    }

    @Test
    public void searchIntentShowsTheProductsItCarries() {
        open(search("Results for shirt", "Linen Shirt", "Oxford Button-Down Shirt"));
        // Two carried titles plus the footer row give a count of 3.
        AppTestSupport.waitFor(() -> count() == 3);
        // The results are the whole list: it ends there, with no sort or filter.
        AppTestSupport.settle(300);
        // After the wait, the footer of a finished list shows its end text and hides its progress
        // bar.
        assertTrue(shown(row(2), R.id.home_screen_collections_popular_product_ends_textview));
        assertEquals(View.GONE, row(2).findViewById(R.id.home_screen_collections_popular_product_progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomLayout).getVisibility());
        assertEquals("Results for shirt", activity.getTitle().toString());
        assertEquals("Oxford Button-Down Shirt", title(1));

        // newIntent on the live activity replaces both the results and the title: one product plus
        // the footer makes 2.
        controller.newIntent(search("Results for vase", "Handmade Ceramic Vase"));
        AppTestSupport.waitFor(() -> count() == 2);
        assertEquals("Results for vase", activity.getTitle().toString());
        assertEquals("Handmade Ceramic Vase", title(0));
    }

    @Test
    public void failedLoadShowsTheErrorAndRetryLoads() {
        // Port 1 on the loopback address makes the first load fail, showing the error view with
        // the progress bar hidden. The base URL is cleared before the retry, so the same request
        // then loads the 6 rows.
        setBaseUrl("http://127.0.0.1:1/");
        open("10");
        AppTestSupport.waitFor(() -> shown(activity, R.id.error_screen_view));
        assertEquals(View.GONE, activity.findViewById(R.id.product_image_progressBar).getVisibility());
        setBaseUrl(null);
        click(R.id.error_screen_retry_btn);
        AppTestSupport.waitFor(() -> count() == 6);
        assertEquals(View.GONE, activity.findViewById(R.id.error_screen_view).getVisibility());
    }

    @Test
    public void storeWithoutSortOptionsStillLoadsTheList() {
        // A store that has no sort options.
        AppTestSupport.bindService(12, request -> {
            Bundle reply = new Bundle();
            reply.putBoolean("REQUEST_STATUS", true);
            reply.putSerializable(app().getString(R.string.avail_soting_type_list), new ArrayList<SortOption>());
            return reply;
        });
        open("10");
        AppTestSupport.waitFor(() -> count() == 6);
    }

    @Test
    public void emptyCategoryShowsTheEmptyState() {
        // Category 24 has no products, so the error view shows the empty-category text with no
        // retry button.
        open("24");
        AppTestSupport.waitFor(() -> shown(activity, R.id.error_screen_view));
        assertEquals("Currently there are no products available in this category.", text(activity, R.id.error_screen_description));
        assertEquals(View.GONE, activity.findViewById(R.id.error_screen_retry_btn).getVisibility());
    }

    @Test
    public void startWithoutACategoryOrWithAnUnknownOneOrAnEmptySearch() {
        // Without a categorymodel extra, the screen still loads by the ID extra and takes its
        // title from the title extra.
        open(new Intent(app(), ProductActivity.class).putExtra("ID", "10").putExtra("title", "Men"));
        AppTestSupport.waitFor(() -> count() == 6);
        assertEquals("Men", activity.getTitle().toString());

        // An id the backend does not know shows the error view with a not-found message.
        open("999");
        AppTestSupport.waitFor(() -> shown(activity, R.id.error_screen_view));
        assertEquals("Category not found", text(activity, R.id.error_screen_description));

        // A search intent carrying no products finishes the activity at once.
        open(search("Results for nothing"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsWhyAndKeepsTheList() {
        setOnline(false);
        open("10");
        AppTestSupport.waitFor(() -> shown(activity, R.id.error_screen_view));
        assertEquals("Please check your internet connection", text(activity, R.id.error_screen_description));
        // A retry while still offline leaves the error view up.
        click(R.id.error_screen_retry_btn);
        assertTrue(shown(activity, R.id.error_screen_view));

        setOnline(true);
        click(R.id.error_screen_retry_btn);
        AppTestSupport.waitFor(() -> count() == 6);
        // Once the list is loaded, going offline makes the sort refuse with a toast. The filter
        // result then changes nothing: still 6 rows, the same first product and the grey label.
        setOnline(false);
        click(R.id.linear_layout_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Internet unavailable", ShadowToast.getTextOfLatestToast());
        filter(true, "Khaki");
        idle(100);
        assertEquals(6, count());
        assertEquals("Linen Shirt", title(0));
        assertEquals(activity.getResources().getColor(R.color.gray_icon), filterColor());
    }
}
