/*
 * Exercises the categories tab of MainMenuTypeThree under Robolectric. The tab is loaded, paged to
 * its end, tapped through to other screens, refreshed by broadcast, and recovered from offline
 * errors. Every test starts with openCategories, which opens the main screen, clicks the tab and
 * stores the screen and list in fields for the helpers. scrollThroughAll keeps selecting the last
 * row until the group titles equal ALL exactly. tap turns a group/child pair into a flat list
 * position before clicking. StartTest.prepare and close wrap each test, so the service is bound
 * first and the main screen is destroyed afterwards.
 */
package com.normevo.store86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.normevo.store86.activities.MainActivityContainer;
import com.normevo.store86.activities.ProductActivity;
import com.normevo.store86.activities.ProductDetailsActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.utils.DataManager;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * The group titles, in order, once every page has arrived. groups().equals(ALL) compares order
     * and count, so a missing, extra or reordered group keeps scrollThroughAll waiting.
     */
    private static final List<String> ALL = List.of("Men", "Women", "Home & Living", "Summer Edit", "Workwear", "Gifts",
            "On Sale", "New Arrivals", "Under $50");

    /**
     * Set by openCategories. list is looked up again whenever the tab rebuilds its view.
     */
    private MainMenuTypeThree main;
    private ExpandableListView list;

    @Before
    public void setUp() {
        StartTest.prepare();
    }

    @After
    public void tearDown() {
        StartTest.close();
    }

    private void openCategories() {
        main = StartTest.start();
        main.findViewById(R.id.main_menu_tab_categories).performClick();
        list = main.findViewById(R.id.explist_itemCategories);
    }

    /** Waits for the categories, then scrolls to the end (as a user would) until the collections are all in. */
    private void scrollThroughAll() {
        // Waiting for three groups first makes sure the first categories reply has filled the
        // adapter before paging is driven.
        AppTestSupport.waitFor(() -> groups().size() >= 3);
        AppTestSupport.waitFor(() -> {
            // Selecting the last row on every check is what pulls the next page. The wait ends
            // only when the titles match ALL exactly.
            list.setSelection(list.getCount() - 1);
            return groups().equals(ALL);
        });
    }

    private List<String> groups() {
        List<String> titles = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // A list with no adapter yet gives an empty list rather than failing. Every group is
        // expected to be a CategoryModel.
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            titles.add(((CategoryModel) adapter.getGroup(i)).getTitle());
        }
        return titles;
    }

    /** Taps the row of a group (child -1) or of a child, scrolled into view. */
    private void tap(int group, int child) {
        // A child of -1 packs a group position; otherwise a child position. Child positions only
        // map to rows when their group is expanded, so the tests tap a group before its children.
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        // The flat position counts the expanded children above it. For example, with group 0
        // expanded, group 1's row comes after all of group 0's children.
        int position = list.getFlatListPosition(packed);
        list.setSelection(position);
        // getChildAt takes an index among the visible rows, so the first visible position is
        // subtracted from the flat position.
        AppTestSupport.waitFor(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        AppTestSupport.waitFor(() -> true);
    }

    @Test
    public void listHeaderBannerAndPagingOverCollectionsAndPages() {
        openCategories();
        // 4 gives the categories, then scrolling near the end pages 39 (custom collections) and 40 (smart ones)
        scrollThroughAll();
        // Reaching ALL should also have marked both the collections and the pages as fully loaded
        // in DataManager.
        assertTrue(DataManager.getInstance(main).allCollectionsLoaded() && DataManager.getInstance(main).allPagesLoaded());
        assertEquals(View.GONE, main.findViewById(R.id.category_progressBar).getVisibility());
        // The header sits above row 0, so it only shows once the list is back at the top.
        list.setSelection(0);
        AppTestSupport.waitFor(() -> StartTest.screen(main).containsAll(List.of("Men", "Women", "Home & Living")));
        AppTestSupport.waitFor(() -> main.findViewById(R.id.categoriesPage_header_image).isShown());
        assertTrue(main.findViewById(R.id.categoriesPage_header_divider_RelativeLayout).isShown());
    }

    @Test
    public void tapsRouteToProductListDetailsAndWebView() throws Exception {
        openCategories();
        scrollThroughAll();

        tap(0, -1);
        // Tapping group 0 only expands it; no activity may be started.
        assertTrue(list.isGroupExpanded(0) && shadowOf(main).getNextStartedActivity() == null);
        tap(0, 0);
        // Child 0 of group 0 opens ProductActivity with that category's id, its title and the
        // CategoryModel itself.
        Intent intent = AppTestSupport.opened(main, ProductActivity.class);
        assertEquals("11", intent.getStringExtra("ID"));
        assertEquals("Shirts", intent.getStringExtra("title"));
        assertEquals("11", ((CategoryModel) intent.getSerializableExtra("categorymodel")).getId());

        tap(1, -1);
        // Group 1's child 3 opens MainActivityContainer as a web view, container_id "4", pointed
        // at the page's URL.
        tap(1, 3);
        intent = AppTestSupport.opened(main, MainActivityContainer.class);
        JSONObject details = new JSONObject(intent.getStringExtra("feature_details"));
        assertEquals("4", details.getString("container_id"));
        assertEquals("http://127.0.0.1:8086/pages/size-chart", details.getJSONObject("elements_json").getString("webview_url"));

        tap(2, -1);
        // Group 2's child 2 opens the product details of product 1012.
        tap(2, 2);
        intent = AppTestSupport.opened(main, ProductDetailsActivity.class);
        assertEquals("1012", ((Product) intent.getSerializableExtra("TAG")).getId());

        // Unlike group 0, tapping group 3 starts ProductActivity for category 60 at once.
        tap(3, -1);
        intent = AppTestSupport.opened(main, ProductActivity.class);
        assertEquals("60", intent.getStringExtra("ID"));

        list.setSelection(0);
        AppTestSupport.waitFor(() -> main.findViewById(R.id.categoriesPage_header_image).isShown());
        // The header image opens ProductActivity for id 71.
        main.findViewById(R.id.categoriesPage_header_image).performClick();
        intent = AppTestSupport.opened(main, ProductActivity.class);
        assertEquals("71", intent.getStringExtra("ID"));
    }

    @Test
    public void broadcastRefreshesTheListAndTabVisitsKeepOneReceiver() {
        openCategories();
        scrollThroughAll();
        // After loading, exactly one receiver for "category_broadcast" is registered.
        assertEquals(1L, receivers());

        CategoryModel added = new CategoryModel();
        added.setTitle("Flash Sale");
        added.setType("category");
        // The new category is put straight into DataManager's list. The broadcast is what makes
        // the tab re-read it.
        DataManager.getInstance(main).getCategories().add(added);
        main.sendBroadcast(new Intent("category_broadcast").putExtra("type", "category"));
        // Row 9 is the tenth group, where the added category lands after ALL's nine.
        list.setSelection(9);
        AppTestSupport.waitFor(() -> StartTest.screen(main).contains("Flash Sale"));

        // leaving and coming back rebuilds the tab's view from the store, without a second receiver
        main.findViewById(R.id.main_menu_tab_home).performClick();
        // Leaving the tab unregisters its receiver.
        assertEquals(0L, receivers());
        main.findViewById(R.id.main_menu_tab_categories).performClick();
        list = main.findViewById(R.id.explist_itemCategories);
        assertEquals(1L, receivers());
        // Ten groups is ALL's nine plus "Flash Sale", which shows the tab was rebuilt from the
        // stored list.
        AppTestSupport.waitFor(() -> groups().size() == 10);
    }

    private long receivers() {
        // Counts registered receivers whose IntentFilter has the "category_broadcast" action.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getIntentFilter().hasAction("category_broadcast")).count();
    }

    @Test
    public void offlineShowsTheErrorAndRetryLoads() {
        // The connection drops again while the first collections page (39) is on its way.
        boolean[] dropped = {false};
        // The handler answers requests with code 39. On the first call it sets the flag, goes
        // offline again and replies with a failed status. Later calls return null.
        AppTestSupport.bindService(39, request -> {
            if (dropped[0]) {
                return null;
            }
            dropped[0] = true;
            AppTestSupport.setOnline(false);
            Bundle failed = new Bundle();
            failed.putBoolean("REQUEST_STATUS", false);
            return failed;
        });
        // Starting offline makes the very first load fail into the error screen.
        AppTestSupport.setOnline(false);
        openCategories();
        AppTestSupport.waitFor(() -> main.findViewById(R.id.error_CategoriesPage).isShown());
        assertTrue(StartTest.screen(main).contains("Please check your internet connection"));

        AppTestSupport.setOnline(true);
        main.findViewById(R.id.error_CategoriesPage).findViewById(R.id.error_screen_retry_btn).performClick();
        AppTestSupport.waitFor(() -> groups().size() >= 3);
        // Keeps scrolling to the end until the intercepted page request has been made.
        AppTestSupport.waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return dropped[0];
        });
        // The failed page must not leave the progress bar spinning.
        assertEquals(View.GONE, main.findViewById(R.id.category_progressBar).getVisibility());
        // Back online, scrolling pages on.
        AppTestSupport.setOnline(true);
        // Going back online and scrolling again has to load everything that is left.
        scrollThroughAll();
        // A failed later page does not bring back the full-screen error.
        assertEquals(View.GONE, main.findViewById(R.id.error_CategoriesPage).getVisibility());
    }
}
