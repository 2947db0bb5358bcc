/*
 * Exercises the product details screen: fetching an incomplete product, description rendering,
 * option chips choosing a variant, add to cart, enquiry, wishlist, share, images, size chart and
 * the bottom bar. open builds the screen from a Product and a variant index and can wait for the
 * title, and the activity it sets in a field is what t, click, chips, tapChip and button read.
 * Products come from ProductSteps by id, and stub gives a bare product that the screen must fetch.
 * Option state is read back as text, with the highlighted chip starred, so one string compares a
 * whole selection.
 */
package com.normevo.store86.activities;

import static com.normevo.store86.AppTestSupport.opened;
import static com.normevo.store86.AppTestSupport.resId;
import static com.normevo.store86.AppTestSupport.setBaseUrl;
import static com.normevo.store86.CartSteps.app;
import static com.normevo.store86.CartSteps.shown;
import static com.normevo.store86.CartSteps.text;
import static com.normevo.store86.activities.ProductSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.ProductOption;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.utils.AppGlobals;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsTest {

    /**
     * Host and port of the test backend; description, share and size-chart URLs are checked
     * against it.
     */
    private static final String BASE = "http://127.0.0.1:8086/";

    private ProductDetailsActivity activity;

    @Before
    public void setUp() {
        // Runs before every test, so each opens its product from the same starting data.
        ProductSteps.start();
    }

    private void open(Product product, int variant, String title) {
        // The product goes in under "TAG" and the variant index under "ID".
        Intent intent = new Intent(app(), ProductDetailsActivity.class).putExtra("TAG", product).putExtra("ID", variant);
        activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        // A null title skips the wait, for cases where the fetch fails and no title appears.
        if (title != null) {
            AppTestSupport.waitFor(() -> t(R.id.txt_product_title).equals(title));
        }
    }

    private String t(int id) {
        return text(activity, id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** The option rows, e.g. "Select Color: Red* Blue": the highlighted chip is starred. */
    private String chips() {
        // Builds one line per option row: the row's label, a colon, then each chip's text.
        StringBuilder out = new StringBuilder();
        ViewGroup options = activity.findViewById(R.id.activity_product_options_LinearLayout);
        for (int i = 0; i < options.getChildCount(); i++) {
            out.append(text(options.getChildAt(i), R.id.action_product_details_option_1_TextView)).append(':');
            ViewGroup chips = options.getChildAt(i).findViewById(R.id.action_product_details_option_1_FlowLayout);
            for (int j = 0; j < chips.getChildCount(); j++) {
                TextView chip = chips.getChildAt(j).findViewById(R.id.product_options_textView);
                // A chip counts as selected when its text colour equals the title background
                // colour.
                boolean selected = chip.getCurrentTextColor() == activity.getResources().getColor(R.color.title_background_color);
                out.append(' ').append(chip.getText()).append(selected ? "*" : "");
            }
            out.append('\n');
        }
        return out.toString();
    }

    private void tapChip(String value) {
        // Chips are found by a tag equal to their value, so the value must be unique across all
        // option rows.
        activity.findViewById(R.id.activity_product_options_LinearLayout).findViewWithTag(value).performClick();
    }

    private String button() {
        // Adds " (disabled)" when the add button is disabled, e.g. "Out of Stock (disabled)".
        return t(R.id.btn_add_to_cart) + (activity.findViewById(R.id.btn_add_to_cart).isEnabled() ? "" : " (disabled)");
    }

    private AlertDialog retryDialog() {
        // Waits until the latest dialog is a showing AlertDialog, since the retry prompt appears
        // only after the fetch fails.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void incompleteProductIsFetchedAndTheRetryDialogFetchesAgainOrCloses() throws Exception {
        // Port 1 makes the first fetch fail, so the retry dialog appears.
        setBaseUrl("http://127.0.0.1:1/");
        open(stub("1001"), 0, null);
        AlertDialog dialog = retryDialog();
        assertEquals("Unable to fetch product details", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The base URL is reset before Retry so the second fetch reaches the backend and fills the
        // screen.
        setBaseUrl(null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> t(R.id.txt_product_title).equals("Linen Shirt"));
        assertEquals("$24.00", t(R.id.txt_price_discounted));
        // After the fetch, the first variant, Red / M, is selected.
        assertEquals("Select Color: Red* Blue\nSelect Size: M* L\n", chips());

        // A product fetched again keeps the variant it was opened with.
        Product partial = product("1001");
        partial.setComplete(false);
        // Variant 2 is Blue / M; an incomplete product is fetched again, and the code check shows
        // the index survives the refetch.
        open(partial, 2, "Linen Shirt");
        // Gives the refetch time to finish before reading the product code.
        AppTestSupport.settle(500);
        assertEquals("Product Code: LS-BLU-M", t(R.id.txt_product_code));

        // An id the backend does not know keeps failing; the dialog's negative button closes the
        // screen.
        open(stub("9999"), 0, null);
        retryDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void descriptionShowsHtmlOrLoadsItsUrl() throws Exception {
        open(product("1001"), 0, null);
        WebView html = activity.findViewById(R.id.txt_description_value);
        AppTestSupport.waitFor(() -> shadowOf(html).getLastLoadData() != null);
        // HTML descriptions go into the web view as base64 data, so the text is decoded before the
        // check.
        assertEquals("base64", shadowOf(html).getLastLoadData().encoding);
        assertTrue(new String(Base64.decode(shadowOf(html).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8)
                .contains("A breezy shirt in 100% washed European linen"));
        assertTrue(shown(activity, R.id.layout_description));

        open(product("1011"), 0, null);
        WebView page = activity.findViewById(R.id.txt_description_value);
        AppTestSupport.waitFor(() -> (BASE + "pages/care-guide").equals(shadowOf(page).getLastLoadedUrl()));
        // Product 1011's description is a URL. Links under BASE stay in the web view, while other
        // hosts are claimed and opened with ACTION_VIEW.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, BASE + "pages/shipping"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void optionsPickAVariantWithItsPriceStockAndTheStoresShipping() throws Exception {
        open(product("1001"), 2, "Linen Shirt");
        // The shipping charge comes from the store's settings.
        assertEquals("$2.50", t(R.id.shipping_charges_product_details_value_textview));
        assertTrue(shown(activity, R.id.shipping_charges_product_details_relative_layout) && shown(activity, R.id.layout_more_info));
        assertEquals("Select Color: Red Blue*\nSelect Size: M* L\n", chips());
        assertEquals("Product Code: LS-BLU-M", t(R.id.txt_product_code));
        assertEquals("Add to Cart", button());
        tapChip("L");
        assertEquals("Product Code: LS-BLU-L", t(R.id.txt_product_code));
        // Blue / L has no stock, so the button reads "Out of Stock" and is disabled.
        assertEquals("Out of Stock (disabled)", button());

        tapChip("Red");
        // With linked options, choosing another colour clears the size, so no size chip is
        // starred.
        assertEquals("Select Color: Red* Blue\nSelect Size: M L\n", chips());
        click(R.id.btn_add_to_cart);
        // Adding with a size left unchosen only shows a toast.
        assertEquals("Please Select Size", ShadowToast.getTextOfLatestToast());
        tapChip("L");
        assertEquals("Product Code: LS-RED-L", t(R.id.txt_product_code));
        // Red / L sells at $24.00 against $30.00; (30 − 24) / 30 = 0.2 gives "20% off".
        assertEquals("$24.00 $30.00 20% off", t(R.id.txt_price_discounted) + " " + t(R.id.txt_price_mrp) + " " + t(R.id.txt_discount_percent));
        assertEquals("Add to Cart", button());
    }

    @Test
    public void addToCartAsksToConfirmThenGoesToTheCart() throws Exception {
        open(product("1001"), 0, "Linen Shirt");
        click(R.id.btn_add_to_cart);
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation lists each option with its chosen value before anything is added.
        assertEquals("You have selected: \nColor : Red\nSize : M", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> t(R.id.btn_add_to_cart).equals("Go to Cart"));
        assertEquals("Added to cart", ShadowToast.getTextOfLatestToast());
        // The cart badge counts the one added item, and the transparent overlay is hidden again.
        assertEquals("1", t(R.id.cart_custom_menu_textView));
        assertFalse(shown(activity, R.id.product_details_transparent_view));

        click(R.id.btn_add_to_cart);
        Intent cart = opened(activity, MainActivityContainer.class);
        // Once the item is in the cart, the button opens the cart container, id "2".
        assertEquals("2", new JSONObject(cart.getStringExtra("feature_details")).getString("container_id"));
    }

    private Dialog enquiryForm(String name, String email, String mobile, String message) {
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.enquiry_name_et)).setText(name);
        ((EditText) form.findViewById(R.id.enquiry_email_et)).setText(email);
        ((EditText) form.findViewById(R.id.enquiry_mobile_et)).setText(mobile);
        ((EditText) form.findViewById(R.id.enquiry_message_et)).setText(message);
        // Fills the four fields and submits, returning the form so callers can see whether it is
        // still open.
        form.findViewById(R.id.editaddressactivity_submit_button).performClick();
        return form;
    }

    @Test
    public void enquiryProductSendsTheEnquiryForm() throws Exception {
        open(product("1010"), 0, "Handmade Ceramic Vase");
        // A product sold by enquiry shows "Send Enquiry" on the add button, which opens the form.
        assertEquals("Send Enquiry", button());
        click(R.id.btn_add_to_cart);
        Dialog form = enquiryForm("Jane", "jane@store86.test", "9876543210", "Is it dishwasher safe?");
        AppTestSupport.waitFor(() -> "Your enquiry has been sent successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // A successful send shows a toast and closes the form.
        assertFalse(form.isShowing());
    }

    @Test
    public void wishlistIconTogglesTheProduct() throws Exception {
        open(product("1001"), 0, "Linen Shirt");
        ImageView heart = activity.findViewById(R.id.img_wishlist);
        // The heart starts with the plain icon; once added it switches, along with the icon at
        // imageview_wish_icon.
        assertEquals(R.drawable.like_icon, resId(heart));
        heart.performClick();
        assertEquals("Adding to wishlist", ShadowToast.getTextOfLatestToast());
        AppTestSupport.waitFor(() -> resId(heart) == R.drawable.like_icon_hover);
        assertEquals(R.drawable.like_icon_hover, resId((ImageView) activity.findViewById(R.id.imageview_wish_icon)));
    }

    @Test
    public void shareSendsTheProductLink() throws Exception {
        open(product("1001"), 0, "Linen Shirt");
        for (int share : new int[] {R.id.img_share, R.id.img_bottom_share}) {
            assertTrue(((ImageView) activity.findViewById(share)).getDrawable() != null);
        }
        click(R.id.img_share);
        // The share intent is wrapped in a chooser, so the send intent is read from EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the title and the product's URL on the backend.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Linen Shirt.\n\n" + BASE + "products/1001"));
    }

    @Test
    public void tappingAnImageOpensTheImagesFullScreen() throws Exception {
        open(product("1001"), 0, "Linen Shirt");
        assertTrue(shown(activity, R.id.linearlayout_indicator));
        ViewPager pager = activity.findViewById(R.id.viewpager_product_images);
        pager.setCurrentItem(1);
        idle(100);
        // Pager pages are tagged with their position; tapping page 1 opens full screen on that
        // page.
        pager.findViewWithTag(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ViewPager images = Robolectric.buildActivity(ProductFullScreenActivity.class, intent).setup().get().findViewById(R.id.full_screen_pager);
        // The full-screen pager holds both images and opens at the one tapped.
        assertEquals(2, images.getAdapter().getCount());
        assertEquals(1, images.getCurrentItem());
    }

    @Test
    public void sizeChartOpensInATitledWebPage() throws Exception {
        open(product("1001"), 0, "Linen Shirt");
        click(R.id.product_details_size_char_tv);
        WebViewTitleActivity page = Robolectric.buildActivity(WebViewTitleActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The size chart opens in a titled web page named after the product, loading its page URL.
        assertEquals("Linen Shirt", page.getTitle().toString());
        assertEquals(BASE + "pages/size-chart", shadowOf((WebView) page.findViewById(R.id.web_view_title_webview)).getLastLoadedUrl());
    }

    @Test
    public void bottomBarShowsWhileTheTopBarIsScrolledAway() throws Exception {
        open(product("1001"), 0, "Linen Shirt");
        idle(100);
        View bottomBar = activity.findViewById(R.id.layout_wishlist_bottom_share_addtocart);
        // At the top the bottom bar is visible; after scrolling 400 it is gone, and scrolling back
        // shows it again.
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        activity.findViewById(R.id.scrollview_product_details).scrollTo(0, 400);
        idle(100);
        assertEquals(View.GONE, bottomBar.getVisibility());
        activity.findViewById(R.id.scrollview_product_details).scrollTo(0, 0);
        idle(100);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
    }

    @Test
    public void withoutLinkedOptionsThePickedValuesStillFindTheVariant() throws Exception {
        // Turns off linked options for this test, so choosing a colour does not clear the chosen
        // size.
        AppGlobals.appConfig.setLinkedOptions(false);
        open(product("1001"), 0, "Linen Shirt");
        tapChip("Blue");
        tapChip("L");
        // Both chosen chips stay starred, and together they still find variant Blue / L, which is
        // out of stock.
        assertEquals("Select Color: Red Blue*\nSelect Size: M L*\n", chips());
        assertEquals("Product Code: LS-BLU-L", t(R.id.txt_product_code));
        assertEquals("Out of Stock (disabled)", button());
    }

    @Test
    public void productWithoutRealOptionsIsAddedWithoutAsking() throws Exception {
        open(product("1009"), 0, "Woven Straw Tote");
        // Product 1009 shows no option rows, so the add goes through without a confirmation
        // dialog.
        assertFalse(shown(activity, R.id.activity_product_options_LinearLayout));
        click(R.id.btn_add_to_cart);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppTestSupport.waitFor(() -> t(R.id.btn_add_to_cart).equals("Go to Cart"));

        // Without any option or variant the add asks first, and the backend's refusal is shown.
        Product bare = product("1009");
        // With no options and no variants the add asks to confirm first, and the backend's refusal
        // is shown as a toast.
        bare.setOptions(new ArrayList<ProductOption>());
        bare.setVariants(new ArrayList<Variant>());
        open(bare, 0, "Woven Straw Tote");
        click(R.id.btn_add_to_cart);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> "Missing variant_id".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void enquiryFormAsksForEachMissingField() throws Exception {
        open(product("1010"), 0, "Handmade Ceramic Vase");
        click(R.id.btn_add_to_cart);
        // Checks run in order: name, email, mobile, message, and the first failing one gives the
        // toast.
        enquiryForm("", "", "", "");
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
        enquiryForm("Jane", "jane", "", "");
        assertEquals("Please enter valid email", ShadowToast.getTextOfLatestToast());
        enquiryForm("Jane", "jane@store86.test", "12", "");
        assertEquals("Please enter a valid mobile number", ShadowToast.getTextOfLatestToast());
        // The form stays open while any field fails, here the empty message.
        assertTrue(enquiryForm("Jane", "jane@store86.test", "9876543210", "").isShowing());
        assertEquals("Please enter your message", ShadowToast.getTextOfLatestToast());
    }
}
