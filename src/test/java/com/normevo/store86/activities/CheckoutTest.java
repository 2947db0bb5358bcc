/*
 * Drives the cart's place-order flow end to end under Robolectric, checking which screen each step
 * starts and with which request code. Each test builds a cart with openCartWith, clicks place
 * order through placeOrder, then builds every started activity from its intent by hand and feeds
 * results back with receiveResult on the cart's shadow. The cart and its shadow live in fields
 * that the helpers share, so openCartWith must run before placeOrder or pickNewAddress.
 * PostingWebView catches the form body a payment page is posted with. Other shopping sessions are
 * driven over http to change stock under a waiting cart.
 */
package com.normevo.store86.activities;

import static com.normevo.store86.AppTestSupport.http;
import static com.normevo.store86.AppTestSupport.opened;
import static com.normevo.store86.CartSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.normevo.store86.AppTestSupport;
import com.normevo.store86.R;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import plobalapps.android.baselib.model.Address;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Host and port the test backend answers on; the checkout and callback URLs asserted below are
     * built from it.
     */
    private static final String BASE = "http://127.0.0.1:8086/";

    /**
     * The cart screen under test and its shadow, set by openCartWith and used by every later
     * helper and assertion.
     */
    private MainActivityContainer cart;
    private ShadowActivity host;

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the state start() sets up rather than
        // from the previous test's cart or login.
        start();
    }

    /**
     * Adds the given quantity of variant 1001-1 of product 1001 and opens the cart on it.
     */
    private void openCartWith(int quantity) {
        add("1001", "1001-1", quantity);
        cart = openCart();
        host = shadowOf(cart);
    }

    /**
     * Clicks place order, waits for a start-for-result, and asserts both the target screen and the
     * request code before returning it.
     */
    private IntentForResult placeOrder(Class<?> expected, int requestCode) {
        cart.findViewById(R.id.btn_place_order).performClick();
        AppTestSupport.waitFor(() -> host.peekNextStartedActivityForResult() != null);
        IntentForResult started = host.getNextStartedActivityForResult();
        // Startup also records the intent in the plain started-activity queue, so it is drained
        // here; otherwise a later peekNextStartedActivity would see this stale start instead of
        // the next one.
        host.getNextStartedActivity();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        // Compares only the low 16 bits of the request code, so bits set above them when the start
        // is routed do not break the match.
        assertEquals(requestCode, started.requestCode & 0xffff);
        return started;
    }

    // Place order, add an address on the address screen and pick it.
    private MyAddressesActivity pickNewAddress(IntentForResult request) {
        // The address screen is built from the cart's own request intent and told the cart is its
        // caller, so its result is addressed back to the cart.
        MyAddressesActivity addresses = Robolectric.buildActivity(MyAddressesActivity.class, request.intent).setup().get();
        shadowOf(addresses).setCallingActivity(cart.getComponentName());
        // Waits for the empty-list text first, which shows the address screen has finished loading
        // with no saved addresses.
        AppTestSupport.waitFor(() -> shown(addresses, R.id.my_addresses_empty_textview));
        ((EditText) addresses.findViewById(R.id.my_addresses_name_edittext)).setText("Jane Doe");
        ((EditText) addresses.findViewById(R.id.my_addresses_line1_edittext)).setText("1 Main St");
        ((EditText) addresses.findViewById(R.id.my_addresses_city_edittext)).setText("Springfield");
        ((EditText) addresses.findViewById(R.id.my_addresses_zip_edittext)).setText("12345");
        ((EditText) addresses.findViewById(R.id.my_addresses_phone_edittext)).setText("555-0100");
        addresses.findViewById(R.id.my_addresses_add_button).performClick();
        LinearLayout list = addresses.findViewById(R.id.my_addresses_list_LinearLayout);
        // Adding is asynchronous; exactly one row must appear, and its text joins name, street
        // with city and zip, and phone on three lines.
        AppTestSupport.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Jane Doe\n1 Main St, Springfield 12345\n555-0100", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        // Tapping the row picks that address and finishes the screen.
        AppTestSupport.waitFor(addresses::isFinishing);
        return addresses;
    }

    /** Keeps the body a page is posted with. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static, so the test reads it after the activity is built; it keeps only the body of the
         * most recent post in the run.
         */
        static String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Decodes the body as UTF-8 text so it can be compared with the expected encoded form.
            posted = new String(postData, StandardCharsets.UTF_8);
        }
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void placeOrderGoesThroughAddressAndConfirmationToPaymentAndThankYou() throws Exception {
        login("jane@store86.test", "secret");
        openCartWith(2);

        // A logged-in shopper with an item goes first to the address screen with request code 300.
        IntentForResult addressRequest = placeOrder(MyAddressesActivity.class, 300);
        Intent confirmIntent = opened(pickNewAddress(addressRequest), OrderConfirmationActivity.class);
        // With FLAG_ACTIVITY_FORWARD_RESULT the confirmation's result goes to the cart rather than
        // to the address screen, which is why it is fed to the cart under the address request
        // below.
        assertTrue((confirmIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        OrderConfirmationActivity confirm = Robolectric.buildActivity(OrderConfirmationActivity.class, confirmIntent).setup().get();
        AppTestSupport.waitFor(() -> !text(confirm, R.id.order_confirmation_details_textview).isEmpty());
        assertEquals("Deliver to:\nJane Doe\n1 Main St, Springfield 12345\n555-0100", text(confirm, R.id.order_confirmation_address_textview));
        assertEquals("Linen Shirt × 2", text(confirm, R.id.order_confirmation_items_textview));
        // Two shirts at $24.00 give $48.00, and $5.00 shipping makes the $53.00 total.
        assertEquals("Subtotal: $48.00\nShipping Charges: $5.00\nTotal: $53.00", text(confirm, R.id.order_confirmation_details_textview));
        confirm.findViewById(R.id.order_confirmation_confirm_button).performClick();
        AppTestSupport.waitFor(confirm::isFinishing);
        // Hands the confirmation's result to the cart as the answer to request 300, as the
        // forwarded result would arrive.
        host.receiveResult(addressRequest.intent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());

        // After confirmation the same button starts the checkout container directly, with no
        // result expected.
        cart.findViewById(R.id.btn_place_order).performClick();
        AppTestSupport.waitFor(() -> host.peekNextStartedActivity() != null);
        Intent checkoutIntent = host.getNextStartedActivity();
        assertEquals("1", new JSONObject(checkoutIntent.getStringExtra("feature_details")).optString("container_id"));
        // The payment amount equals the confirmed total of 53, within a tolerance of 0.001.
        assertEquals(53f, checkoutIntent.getFloatExtra("payment_amount", 0), 0.001);
        MainActivityContainer checkout = Robolectric.buildActivity(MainActivityContainer.class, checkoutIntent).setup().get();
        WebView page = checkout.findViewById(R.id.webview_1_webview);
        AppTestSupport.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The checkout page is opened for the order the backend created, 5001.
        assertEquals(BASE + "checkout?order=5001", shadowOf(page).getLastLoadedUrl());

        // The page's Pay link leads to the callback url.
        WebViewClient client = shadowOf(page).getWebViewClient();
        String done = BASE + "checkout/done?order=5001";
        // Keeps asking the page's client about the callback URL until it claims it, which finishes
        // checkout and starts the thank-you screen.
        AppTestSupport.waitFor(() -> client.shouldOverrideUrlLoading(page, done));
        assertTrue(checkout.isFinishing());
        Intent thanksIntent = shadowOf(checkout).getNextStartedActivity();
        ThankYouActivity thanks = Robolectric.buildActivity(ThankYouActivity.class, thanksIntent).setup().get();
        assertEquals("Thank you! Your order 5001 is placed.", text(thanks, R.id.thank_you_message_textview));
        assertEquals("Amount: $53.00", text(thanks, R.id.thank_you_amount_textview));
        // The thank-you screen shows the order number and amount and loads the callback URL in its
        // own web view.
        assertEquals(done, shadowOf((WebView) thanks.findViewById(R.id.thank_you_webview)).getLastLoadedUrl());

        // A payment page that takes its fields as a form gets them URL-encoded.
        JSONObject form = new JSONObject().put("order", "5001").put("note", "Gift wrap & card");
        // A container whose element carries a param JSON object: its fields are posted to
        // webview_url as a form.
        JSONObject details = new JSONObject().put("container_id", "1")
                .put("elements_json", new JSONObject().put("webview_url", BASE + "checkout").put("param", form.toString()));
        Robolectric.buildActivity(MainActivityContainer.class, new Intent(cart, MainActivityContainer.class)
                .putExtra("feature_details", details.toString())).setup();
        // Spaces become "+" and "&" becomes "%26", so the note cannot split into a second field.
        assertEquals("order=5001&note=Gift+wrap+%26+card", PostingWebView.posted);
    }

    // Another shopper buys 3 of the 5 "Red / M" shirts while 3 wait in this cart.
    private void stockDropsToTwo() {
        // A separate "other" session adds, picks an address, creates an order and completes
        // payment, in the order checkout requires, so the stock really drops.
        http("other", "cart/add?product_id=1001&variant_id=1001-1&quantity=3");
        http("other", "addresses/add?name=Bo&line1=2+High+St&city=Leeds&zip=LS1");
        http("other", "orders/create?address_id=a1");
        http("other", "checkout/done?order=5001");
    }

    /**
     * Checks the first row of the stock-changes dialog, then dismisses it with the header button
     * so the next place-order click can show it again.
     */
    private static void assertChangesDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.updatecart_listview);
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("Linen Shirt: Only 2 left", text(item, R.id.productname_textview) + ": " + text(item, R.id.validate_textview));
        dialog.findViewById(R.id.header_msg_Button).performClick();
    }

    @Test
    public void placeOrderLogsInFirstAndValidatesAgainAfterChanges() {
        openCartWith(3);
        // Without a login, place order first starts the login screen with request code 201 and
        // guest login allowed.
        IntentForResult login = placeOrder(LoginActivity.class, 201);
        assertTrue(login.intent.getBooleanExtra("is_guest_login", false));
        // The login happens through the shared helper rather than on the started login screen.
        login("jane@store86.test", "secret");
        stockDropsToTwo();
        IntentForResult addressRequest = placeOrder(MyAddressesActivity.class, 300);
        Intent result = shadowOf(pickNewAddress(addressRequest)).getResultIntent();
        // After an address is picked the cart is validated again; 3 in the cart against 2 in stock
        // marks it invalid, as the string "false".
        assertEquals("false", result.getStringExtra("cartValid"));
        host.receiveResult(addressRequest.intent, Activity.RESULT_OK, result);
        assertChangesDialog();

        // Still over the stock: validated again, the same dialog.
        cart.findViewById(R.id.btn_place_order).performClick();
        // The cart still holds 3, so place order validates again and shows the same dialog instead
        // of starting a screen.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertChangesDialog();

        row(cart, 0).findViewById(R.id.txt_edit_item).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((Spinner) edit.findViewById(R.id.spinner_product_quantity)).setSelection(1);
        edit.findViewById(R.id.btn_add_edited_item).performClick();
        AppTestSupport.waitFor(() -> text(row(cart, 0), R.id.txt_item_qty_value).equals("Qty: 2"));

        // With an address already picked and stock now enough, place order goes straight to
        // confirmation with request code 302, carrying that address under "add".
        IntentForResult confirm = placeOrder(OrderConfirmationActivity.class, 302);
        assertEquals("Jane Doe", ((Address) confirm.intent.getSerializableExtra("add")).getName());
        // Back from the confirmation without confirming: place order opens it again.
        host.receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
        // A cancelled confirmation leaves the address in place, so place order again starts the
        // confirmation rather than the address screen.
        placeOrder(OrderConfirmationActivity.class, 302);
    }
}
