/*
 * Drives the search screen: with an empty box it lists categories in an ExpandableListView. Typed
 * text starts a search after a pause, filling a RecyclerView of results whose count includes one
 * footer row. setUp builds a fresh activity per test, and the helpers read its views. type() only
 * changes the text, while search() also idles past the pause so the request goes out. Taps are
 * checked through the intents the activity starts.
 */
package com.normevo.store86.activities;

import static com.normevo.store86.AppTestSupport.opened;
import static com.normevo.store86.AppTestSupport.resId;
import static com.normevo.store86.AppTestSupport.setBaseUrl;
import static com.normevo.store86.AppTestSupport.setOnline;
import static com.normevo.store86.AppTestSupport.settle;
import static com.normevo.store86.CartSteps.text;
import static com.normevo.store86.activities.ProductSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.normevo.store86.AppTestSupport;
import com.normevo.store86.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.Product;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private SearchProductActivity activity;
    private RecyclerView results;
    private ExpandableListView categories;

    @Before
    public void setUp() {
        ProductSteps.start();
        // Built after ProductSteps.start(), so the backend and service are ready when onCreate
        // runs.
        activity = Robolectric.buildActivity(SearchProductActivity.class).setup().get();
        results = activity.findViewById(R.id.search_product_productlist_listview);
        categories = activity.findViewById(R.id.search_categories_ExpandableListView);
    }

    private int count() {
        return results.getAdapter() == null ? 0 : results.getAdapter().getItemCount();
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.search_product_search_edittext)).setText(text);
    }

    /** Types the text and waits out the pause after which the search goes out. */
    private void search(String text) {
        type(text);
        // 600 ms covers the pause after the last keystroke; a shorter idle leaves the search
        // unsent.
        idle(600);
    }

    private View result(int position) {
        return results.findViewHolderForAdapterPosition(position).itemView;
    }

    private String heading() {
        return text(activity, R.id.search_top_title_TextView);
    }

    private String groups() {
        // Group titles, each followed by a comma, e.g. "Men,Women,"; empty while no adapter is
        // attached.
        StringBuilder out = new StringBuilder();
        for (int i = 0; categories.getExpandableListAdapter() != null && i < categories.getExpandableListAdapter().getGroupCount(); i++) {
            out.append(((CategoryModel) categories.getExpandableListAdapter().getGroup(i)).getTitle()).append(',');
        }
        return out.toString();
    }

    @Test
    public void emptyBoxShowsTheCategoriesWithCollectionsAndPages() {
        // The replies to 34 and 4 may come in either order: scrolling to the end, as a user would, pages the collections in.
        AppTestSupport.waitFor(() -> {
            // Each poll selects the last row, scrolling to the end so the next page of collections
            // is asked for, until Under $50 appears.
            categories.setSelection(categories.getCount() - 1);
            return groups().contains("Under $50");
        });
        assertTrue(groups().startsWith("Men,Women,Home & Living,Summer Edit,Workwear,Gifts,"));
        assertEquals("Select from categories", heading());
        assertEquals(View.VISIBLE, categories.getVisibility());
        // The back arrow must carry a button_search_back tint in SRC_ATOP mode.
        assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(R.color.button_search_back), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) activity.findViewById(R.id.search_product_backarrow_imageview)).getColorFilter());
    }

    @Test
    public void typingSearchesAfterAPauseAndScrollingPagesTheResults() {
        type("s");
        // The heading changes as soon as text is typed, before the pause has passed.
        assertEquals("Searching for \"s\"…", heading());
        idle(600);
        // Six results a page plus the footer give at least 7; scrolling to position 6 loads the
        // second page, and 12 results with the footer make 13.
        AppTestSupport.waitFor(() -> count() >= 7);
        assertEquals("Search results for \"s\"", heading());
        results.scrollToPosition(6);
        AppTestSupport.waitFor(() -> count() == 13);

        type("sh");
        // Only 300 ms pass after "sh", less than the pause, so no search for it goes out before
        // "shirt" replaces it; "shirt" gives 2 results plus the footer.
        idle(300);
        search("shirt");
        AppTestSupport.waitFor(() -> count() == 3);
        assertEquals("Search results for \"shirt\"", heading());
        assertEquals("Oxford Button-Down Shirt", text(result(1), R.id.txt_product_title));

        // Clearing the box returns at once to the categories and hides the results.
        type("");
        assertEquals("Select from categories", heading());
        assertEquals(View.VISIBLE, categories.getVisibility());
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void tapsOpenCategoriesProductsWebPagesAndResults() throws Exception {
        AppTestSupport.waitFor(() -> groups().startsWith("Men,Women,Home & Living,"));
        // Flat position 0 is group 0's header, which expands it; position 1 is then its first
        // child, the Shirts category with id 11.
        categories.performItemClick(null, 0, 0);
        categories.performItemClick(null, 1, 0);
        Intent list = opened(activity, ProductActivity.class);
        assertEquals("11 Shirts", list.getStringExtra("ID") + " " + list.getStringExtra("title"));
        assertEquals("11", ((CategoryModel) list.getSerializableExtra("categorymodel")).getId());

        categories.collapseGroup(0);
        categories.expandGroup(1);
        // With group 0 collapsed, group 1's header sits at flat position 1, so position 5 is its
        // fourth child, a web page opened in container 4.
        categories.performItemClick(null, 5, 0);
        JSONObject page = new JSONObject(shadowOf(activity).getNextStartedActivity().getStringExtra("feature_details"));
        assertEquals("4", page.getString("container_id"));
        assertEquals("http://127.0.0.1:8086/pages/size-chart", page.getJSONObject("elements_json").getString("webview_url"));

        categories.collapseGroup(1);
        categories.expandGroup(2);
        // With groups 0 and 1 collapsed, group 2's header is at position 2, so position 5 is its
        // third child, product 1012.
        categories.performItemClick(null, 5, 0);
        assertEquals("1012", ((Product) shadowOf(activity).getNextStartedActivity().getSerializableExtra("TAG")).getId());

        search("vase");
        // One vase result plus the footer gives 2.
        AppTestSupport.waitFor(() -> count() == 2);
        result(0).performClick();
        Intent details = opened(activity, ProductDetailsActivity.class);
        assertEquals("1010", ((Product) details.getSerializableExtra("TAG")).getId());
    }

    @Test
    public void heartTogglesAResultInTheWishlist() {
        search("vase");
        AppTestSupport.waitFor(() -> count() == 2);
        result(0).findViewById(R.id.imageview_wish_icon).performClick();
        assertEquals("Adding to wishlist", ShadowToast.getTextOfLatestToast());
        // Only adding is checked here; the icon switches once the wishlist request completes.
        AppTestSupport.waitFor(() -> resId((ImageView) result(0).findViewById(R.id.imageview_wish_icon)) == R.drawable.like_icon_hover);
    }

    @Test
    public void shareSendsAResultLink() {
        search("vase");
        AppTestSupport.waitFor(() -> count() == 2);
        result(0).findViewById(R.id.imageview_share_icon).performClick();
        // The chooser's EXTRA_INTENT carries the share text, which ends with the title and the
        // product URL.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Handmade Ceramic Vase.\n\nhttp://127.0.0.1:8086/products/1010"));
    }

    @Test
    public void noMatchOrAFailedSearchSaysNothingWasFound() {
        search("xyz");
        AppTestSupport.waitFor(() -> heading().equals("No results found for \"xyz\""));
        // An unreachable base URL gives the same no-results heading as a search that matches
        // nothing; the URL is cleared again afterwards.
        setBaseUrl("http://127.0.0.1:1/");
        search("linen");
        AppTestSupport.waitFor(() -> heading().equals("No results found for \"linen\""));
        setBaseUrl(null);

        // Offline, the search is not sent: a toast says why, and the progress bar stays hidden.
        setOnline(false);
        search("linen");
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.search_product_progressbar).getVisibility());
    }

    @Test
    public void typingWhileASearchIsOnItsWayStartsTheNewOneFromItsFirstPage() {
        search("s");
        // "sh" is typed while the search for "s" is still pending, and settle and idle let both
        // finish. The results must be the first page for "sh", starting with Linen Shirt, not
        // pages added after those for "s".
        type("sh");
        settle(1000);
        idle(600);
        AppTestSupport.waitFor(() -> count() > 1);
        assertEquals("Search results for \"sh\"", heading());
        assertEquals("Linen Shirt", text(result(0), R.id.txt_product_title));
    }
}
