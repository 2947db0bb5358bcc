/*
 * Exercises the home tab of MainMenuTypeThree under Robolectric: slider and banner rows, product
 * grid paging and its footer, an empty first page, offline start and retry, tap routing, the
 * wishlist heart, sharing, and failed pages. openHome first sends codes 2 and 3 straight to the
 * bound service and waits until DataManager holds the slider banners and collections. Only then
 * does it open the main screen and wait for the first six products in the static
 * HomeFragment.products. cell maps a product index i to adapter position i + 1, so every grid
 * check goes through it. StartTest.prepare and close wrap each test.
 */
package com.normevo.store86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.normevo.store86.activities.MainActivityContainer;
import com.normevo.store86.activities.ProductActivity;
import com.normevo.store86.activities.ProductDetailsActivity;
import com.normevo.store86.cart.HomeFragment;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.utils.DataManager;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private MainMenuTypeThree main;
    private RecyclerView grid;

    @Before
    public void setUp() {
        StartTest.prepare();
    }

    @After
    public void tearDown() {
        StartTest.close();
    }

    /** Opens the home with banners cached, so no second page is asked for before the user scrolls. */
    private void openHome() throws RemoteException {
        // onBind(null) gives the service's binder. The messages carry no replyTo, so their effect
        // is only seen through DataManager.
        Messenger service = new Messenger(AppTestSupport.bindService().onBind(null));
        service.send(Message.obtain(null, 2));
        service.send(Message.obtain(null, 3));
        // Three slider banners and four collections are what the backend returns for these two
        // requests.
        AppTestSupport.waitFor(() -> DataManager.getSliderBanners().size() == 3
                && DataManager.getInstance(RuntimeEnvironment.getApplication()).getCollections().size() == 4);
        open();
        // Six is one page of products.
        AppTestSupport.waitFor(() -> HomeFragment.products.size() == 6);
    }

    private void open() {
        main = StartTest.start();
        grid = main.findViewById(R.id.home_screen_collections_popular_product_gridview);
    }

    /** The grid cell of product i, scrolled into view. */
    private View cell(int i) {
        // Looked up again because switching tabs can rebuild the view.
        grid = main.findViewById(R.id.home_screen_collections_popular_product_gridview);
        // Adapter position 0 is not a product, so product i sits at i + 1. With six products,
        // cell(6) reaches position 7, the footer; with twelve, cell(12) reaches the footer at 13.
        grid.scrollToPosition(i + 1);
        AppTestSupport.waitFor(() -> grid.findViewHolderForAdapterPosition(i + 1) != null);
        return grid.findViewHolderForAdapterPosition(i + 1).itemView;
    }

    private int heart(int i) {
        // Compared by the drawable resource id on the heart, like_icon or like_icon_hover.
        return AppTestSupport.resId(cell(i).findViewById(R.id.imageview_wish_icon));
    }

    @Test
    public void sliderAndBannerRows() {
        open();
        // At least six, since without openHome's caching more pages may already have been asked
        // for.
        AppTestSupport.waitFor(() -> HomeFragment.products.size() >= 6);
        ViewPager pager = main.findViewById(R.id.pager);
        ViewGroup rows = main.findViewById(R.id.home_screen_collections_LinearLayout);
        // Three slider pages and four banner rows.
        AppTestSupport.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3 && rows.getChildCount() == 4);
        assertTrue(pager.isShown() && rows.isShown() && main.findViewById(R.id.indicator).isShown());
        assertTrue(StartTest.screen(main).contains("Popular Products"));

        // another tab and back: the home is rebuilt from what it holds
        main.findViewById(R.id.main_menu_tab_categories).performClick();
        main.findViewById(R.id.main_menu_tab_home).performClick();
        AppTestSupport.waitFor(() -> StartTest.screen(main).contains("Popular Products"));
        // Both views are found afresh, as returning to the tab rebuilds them.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.home_screen_collections_LinearLayout)).getChildCount());
    }

    @Test
    public void pagingReachesTheEndFooter() throws Exception {
        openHome();
        // Scrolling to the sixth product, the last of the first page, asks for the next page.
        cell(5);
        AppTestSupport.waitFor(() -> HomeFragment.products.size() == 12);
        // Twelve distinct ids means the second page added no duplicates.
        assertEquals(12, HomeFragment.products.stream().map(Product::getId).distinct().count());
        grid.scrollToPosition(0);
        AppTestSupport.waitFor(() -> true);
        // cell(12) is the footer after twelve products. The end message there, with the count
        // still at 12, shows no third page was fetched.
        cell(12);
        AppTestSupport.waitFor(() -> StartTest.screen(main).contains("No more products"));
        assertEquals(12, HomeFragment.products.size());
    }

    @Test
    public void anEmptyFirstPageThatEndsTheListIsAskedForOnce() {
        // A shop with no home products: the first two page requests (18) get an empty page that
        // ends the list; a third, which would be a loop, goes on to the backend.
        int[] pages = {0};
        // Intercepts code 18. The first two requests get an empty page marked as the end; from the
        // third on, null is returned.
        AppTestSupport.bindService(18, request -> {
            if (++pages[0] > 2) {
                return null;
            }
            Bundle page = new Bundle();
            page.putBoolean("REQUEST_STATUS", true);
            page.putBoolean("products_end", true);
            page.putSerializable(RuntimeEnvironment.getApplication().getString(R.string.product_list), new ArrayList<Product>());
            return page;
        });
        open();
        AppTestSupport.settle(500);
        // Only one request in the 500 ms shows that an empty last page is not asked for again.
        assertEquals(1, pages[0]);
        // The progress bar is hidden once the empty page has arrived.
        assertFalse(main.findViewById(R.id.home_screen_progressBar).isShown());
    }

    @Test
    public void retryLoadsTheHomeAfterAnOfflineStart() {
        AppTestSupport.setOnline(false);
        open();
        View error = main.findViewById(R.id.error_HomeScreen);
        AppTestSupport.waitFor(error::isShown);
        assertTrue(StartTest.screen(main).contains("Please check your internet connection"));
        // Nothing was loaded while offline.
        assertEquals(0, HomeFragment.products.size());

        main.findViewById(R.id.error_screen_retry_btn).performClick();
        // A retry while still offline keeps the error shown.
        assertTrue(error.isShown());

        AppTestSupport.setOnline(true);
        main.findViewById(R.id.error_screen_retry_btn).performClick();
        // Once back online the same retry button loads the products and hides the error.
        AppTestSupport.waitFor(() -> HomeFragment.products.size() >= 6);
        AppTestSupport.waitFor(() -> !error.isShown() && main.findViewById(R.id.pager).isShown());
        assertTrue(AppTestSupport.texts(cell(0)).contains("Floral Wrap Dress"));
    }

    @Test
    public void tapsRouteToTheirScreens() throws Exception {
        openHome();
        ViewPager pager = main.findViewById(R.id.pager);
        // Slider pages carry their position as tag; tag 0 exists once the first page is built.
        AppTestSupport.waitFor(() -> pager.findViewWithTag(0) != null);

        // Slider 0 opens a category list: id 21, its title, and the CategoryModel.
        pager.findViewWithTag(0).performClick();
        Intent intent = AppTestSupport.opened(main, ProductActivity.class);
        assertEquals("21", intent.getStringExtra("ID"));
        assertEquals("Summer Dresses", intent.getStringExtra("title"));
        assertEquals("Dresses", ((CategoryModel) intent.getSerializableExtra("categorymodel")).getTitle());

        pager.findViewWithTag(1).performClick();
        intent = AppTestSupport.opened(main, ProductDetailsActivity.class);
        assertEquals("1011", ((Product) intent.getSerializableExtra("TAG")).getId());

        // Changing the page without animation makes page 2 be built so its view can be found by
        // tag.
        pager.setCurrentItem(2, false);
        AppTestSupport.waitFor(() -> pager.findViewWithTag(2) != null);
        pager.findViewWithTag(2).performClick();
        intent = AppTestSupport.opened(main, MainActivityContainer.class);
        JSONObject details = new JSONObject(intent.getStringExtra("feature_details"));
        assertEquals("4", details.getString("container_id"));
        String url = details.getJSONObject("elements_json").getString("webview_url");
        assertEquals("http://127.0.0.1:8086/pages/lookbook", url);
        // Building the container from the started intent checks that the web view loads the same
        // URL and that the title is set.
        MainActivityContainer container = Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get();
        WebView web = container.findViewById(R.id.webview_1_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("Spring Lookbook", container.getTitle().toString());

        ViewGroup rows = main.findViewById(R.id.home_screen_collections_LinearLayout);
        AppTestSupport.waitFor(() -> rows.getChildCount() == 4);
        // The first banner row opens ProductActivity for category 10.
        rows.getChildAt(0).performClick();
        intent = AppTestSupport.opened(main, ProductActivity.class);
        assertEquals("10", intent.getStringExtra("ID"));

        cell(0).performClick();
        intent = AppTestSupport.opened(main, ProductDetailsActivity.class);
        assertEquals("1006", ((Product) intent.getSerializableExtra("TAG")).getId());
        // The "ID" extra carries the product's index in the grid, 0 here.
        assertEquals(0, intent.getIntExtra("ID", -1));
    }

    @Test
    public void wishlistHeartTogglesTheProduct() throws Exception {
        openHome();
        // The heart starts empty; a click shows a toast, and when the reply comes the heart is
        // filled and the product is in the wishlist.
        assertEquals(R.drawable.like_icon, heart(0));
        cell(0).findViewById(R.id.imageview_wish_icon).performClick();
        assertEquals("Adding to wishlist", ShadowToast.getTextOfLatestToast());
        DataManager data = DataManager.getInstance(main);
        AppTestSupport.waitFor(() -> heart(0) == R.drawable.like_icon_hover);
        assertEquals("1006", data.getWishList().get(0).getProduct().getId());

        // A second click on the same heart removes it again.
        cell(0).findViewById(R.id.imageview_wish_icon).performClick();
        assertEquals("Removing from wishlist", ShadowToast.getTextOfLatestToast());
        AppTestSupport.waitFor(() -> heart(0) == R.drawable.like_icon);
        assertTrue(data.getWishList().isEmpty());
    }

    @Test
    public void shareSendsTheProductLink() throws Exception {
        openHome();
        assertTrue(((ImageView) cell(1).findViewById(R.id.imageview_share_icon)).getDrawable() != null);
        cell(1).findViewById(R.id.imageview_share_icon).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Sharing starts a chooser wrapping a text/plain intent. Its text names the product and
        // ends with the product's link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Linen Shirt") && text.endsWith("https://store86.example/products/1001"));
    }

    @Test
    public void failedAndOfflinePagesKeepTheProductsShown() throws Exception {
        openHome();
        // the backend stops answering: the next page fails into the footer
        AppTestSupport.setBaseUrl("http://127.0.0.1:1/");
        // cell(6) is the footer position once the first six products are shown.
        View footer = cell(6);
        AppTestSupport.waitFor(() -> AppTestSupport.texts(footer).contains("Unable to load more products"));
        // The failure keeps the six products.
        assertEquals(6, HomeFragment.products.size());

        // offline, scrolling to the end only tells so
        AppTestSupport.setOnline(false);
        // Scrolling back up and down to the last product asks for the page again; offline, that
        // only gives the toast and loads nothing.
        grid.scrollToPosition(0);
        AppTestSupport.waitFor(() -> true);
        cell(5);
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(6, HomeFragment.products.size());
    }
}
