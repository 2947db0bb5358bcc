/*
 * Drives the shopping cart in its two hosts, MainActivityContainer through openCart() and the cart
 * tab of MainMenuTypeThree, after adding lines through CartSteps.add(). Tests read the item rows
 * and the footer row by adapter position, check totals, counts and badges, and work coupons,
 * quantity edits and removals through their dialogs and buttons. The footer follows the item rows,
 * so its position equals the number of lines. summary() flattens its order details into one string
 * for comparison.
 */
package com.normevo.store86.cart;

import static com.normevo.store86.CartSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.normevo.store86.AppTestSupport;
import com.normevo.store86.MainMenuTypeThree;
import com.normevo.store86.R;
import com.normevo.store86.activities.LoginActivity;
import com.normevo.store86.activities.MainActivityContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.utils.DataManager;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Before
    public void setUp() {
        start();
    }

    private static String summary(Activity activity, int footer) {
        // footer is the adapter position of the footer row, one past the last line.
        LinearLayout rows = row(activity, footer).findViewById(R.id.shopping_cat_order_details_items_LinearLayout);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.append(text(rows.getChildAt(i), R.id.order_details_item_name_textview)).append(' ')
                    .append(text(rows.getChildAt(i), R.id.order_details_item_value_textview)).append(", ");
        }
        // Each detail row becomes "name value, " and the footer total ends the string, e.g.
        // "Subtotal $80.00, Shipping Charges $7.50, $87.50".
        return out + text(row(activity, footer), R.id.txt_edit_total_value);
    }

    private static void waitForTotal(Activity activity, String total) {
        // Polls until the bottom total equals the given text, since the cart updates after the
        // action returns.
        AppTestSupport.waitFor(() -> text(activity, R.id.txtview_total).equals(total));
    }

    // Types a code into the footer's coupon box and taps apply.
    private static void applyCoupon(Activity activity, int footer, String code) {
        View row = row(activity, footer);
        ((EditText) row.findViewById(R.id.shopping_apply_coupon_et)).setText(code);
        row.findViewById(R.id.shopping_apply_coupon_tv).performClick();
    }

    private static MainMenuTypeThree openCartTab() {
        MainMenuTypeThree menu = Robolectric.buildActivity(MainMenuTypeThree.class).setup().get();
        // The cart shows inside the main menu only after its tab is tapped.
        menu.findViewById(R.id.main_menu_tab_cart).performClick();
        return waitForCart(menu);
    }

    @Test
    public void listShowsTheItemsAndTheirTotals() {
        // Two Linen Shirts at $24.00 and one Woven Straw Tote make $48 + $32 = $80; $2.50 shipping
        // per unit gives $7.50 for three units, $87.50 in all.
        add("1001", "1001-1", 2);
        add("1009", "1009-1", 1);
        MainMenuTypeThree activity = openCartTab();

        View first = row(activity, 0);
        assertEquals("Linen Shirt", text(first, R.id.txtview_product_name));
        assertEquals("Red / M", text(first, R.id.shopping_cart_item_variant_option_1));
        assertEquals("Qty: 2", text(first, R.id.txt_item_qty_value));
        assertEquals("$24.00 $30.00 20% off $2.50", text(first, R.id.txt_price_discounted) + " " + text(first, R.id.txt_price_mrp)
                + " " + text(first, R.id.txt_discount_percent) + " " + text(first, R.id.shipping_charges_shopping_cart_value_textview));
        assertEquals("Woven Straw Tote", text(row(activity, 1), R.id.txtview_product_name));
        // The footer is at position 2, after the two lines.
        assertEquals("Subtotal $80.00, Shipping Charges $7.50, $87.50", summary(activity, 2));
        assertEquals("3 Items", text(activity, R.id.txtview_item_count));
        assertEquals("Total: $87.50", text(activity, R.id.txtview_total));
    }

    @Test
    public void removeAsksFirstThenDropsTheLine() {
        add("1001", "1001-1", 2);
        add("1009", "1009-1", 1);
        MainActivityContainer activity = openCart();

        // Confirming the dialog removes the tote, leaving $48.00 plus $5.00 shipping for two
        // shirts, $53.00.
        row(activity, 1).findViewById(R.id.txt_remove_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTotal(activity, "Total: $53.00");
        assertEquals("2 Items", text(activity, R.id.txtview_item_count));
        assertEquals("Linen Shirt", text(row(activity, 0), R.id.txtview_product_name));
        assertEquals("Subtotal $48.00, Shipping Charges $5.00, $53.00", summary(activity, 1));
    }

    @Test
    public void editSetsTheQuantityWithinTheStock() {
        add("1001", "1001-1", 2);
        MainActivityContainer activity = openCart();

        row(activity, 0).findViewById(R.id.txt_edit_item).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner quantity = dialog.findViewById(R.id.spinner_product_quantity);
        // Five quantities are offered, and position 1, quantity 2, starts selected; choosing
        // position 2 sets quantity 3.
        assertEquals(5, quantity.getCount());
        assertEquals(1, quantity.getSelectedItemPosition());
        quantity.setSelection(2);
        dialog.findViewById(R.id.btn_add_edited_item).performClick();
        // Three shirts: $72.00 plus $7.50 shipping makes $79.50.
        waitForTotal(activity, "Total: $79.50");
        assertEquals("Cart updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Qty: 3", text(row(activity, 0), R.id.txt_item_qty_value));
        // Compared with the cart as it is now, the new quantity is in stock.
        assertFalse(shown(row(activity, 0), R.id.item_availability_textview));
        assertEquals("Subtotal $72.00, Shipping Charges $7.50, $79.50", summary(activity, 1));
    }

    @Test
    public void couponAppliesForALoggedInCustomer() {
        login("jane@store86.test", "secret");
        add("1001", "1001-1", 2);
        MainActivityContainer activity = openCart();

        applyCoupon(activity, 1, "save10");
        // 10% of the $48.00 subtotal is $4.80, so $48.00 + $5.00 - $4.80 = $48.20; the code shows
        // in upper case although save10 was typed.
        waitForTotal(activity, "Total: $48.20");
        View footer = row(activity, 1);
        assertTrue(shown(footer, R.id.shopping_cart_applied_coupon_view));
        assertFalse(shown(footer, R.id.shopping_cart_enter_coupon_view));
        assertEquals("SAVE10", text(footer, R.id.shopping_cart_applied_coupon_code_tv));
        assertEquals("10% off your order (1 item)", text(footer, R.id.shopping_cart_applied_coupon_code_success_status_tv));
        assertEquals("Subtotal $48.00, Shipping Charges $5.00, Discount $4.80, $48.20", summary(activity, 1));
    }

    // The cart starts login through its host (303); either host hands the result back.
    @Test
    public void couponAsksAGuestToLogInThenAppliesIt() {
        add("1001", "1001-1", 2);
        // The same steps run in both hosts, one after the other, within the one test.
        for (Activity activity : new Activity[] {openCart(), openCartTab()}) {
            applyCoupon(activity, 1, "SAVE10");
            ShadowActivity host = shadowOf(activity);
            AppTestSupport.waitFor(() -> host.peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult login = host.getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
            assertEquals(303, login.requestCode);

            // Logging in on the backend before the result arrives lets the retried coupon succeed.
            login("jane@store86.test", "secret");
            host.receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("login", 10));
            waitForTotal(activity, "Total: $48.20");
            assertEquals("SAVE10", text(row(activity, 1), R.id.shopping_cart_applied_coupon_code_tv));
            // Logging out and removing the coupon on the backend return the second host to a guest
            // cart without a coupon.
            AppTestSupport.http("test-device", "logout");
            AppTestSupport.http("test-device", "coupon/remove");
        }
    }

    @Test
    public void emptyCartShowsItsEmptyView() {
        MainActivityContainer activity = openCart();

        // With nothing added, the empty view shows, and both the order bar and the amount bar stay
        // hidden.
        assertTrue(shown(activity, R.id.shopping_cart_page_empty_RelativeLayout));
        assertFalse(shown(activity, R.id.layout_place_order));
        assertFalse(shown(activity, R.id.layout_item_rupees));
    }

    // The product screens' add: the variant goes by id (their index may be -1); stock limits it.
    // A changed cart drops the order confirmed before.
    @Test
    public void addResolvesTheVariantAndRefusesMoreThanTheStock() {
        // A checkout URL is set first, so the add can be seen to clear it.
        DataManager.getInstance(app()).setCheckoutUrl("http://127.0.0.1:8086/checkout?order=5001");
        Bundle added = add("1001", "1001-2", 1);
        assertNull(DataManager.getInstance(app()).getCheckoutUrl());
        assertTrue(added.getBoolean("REQUEST_STATUS"));
        assertEquals("Added to cart", added.getString("add"));
        // Variant 1001-2 resolves to index 1, both in the returned cart item and in the stored
        // cart.
        assertEquals(1, ((CartItem) added.getSerializable("cart_item")).getVariantIndex());
        assertEquals(1, DataManager.getInstance(app()).getCartItems().get(0).getVariantIndex());

        // A second unit of the same variant goes past its stock of one, so the add fails with TAG
        // add and a message naming how many are left.
        Bundle refused = add("1001", "1001-2", 1);
        assertFalse(refused.getBoolean("REQUEST_STATUS"));
        assertEquals("add", refused.getString("TAG"));
        assertEquals("Only 1 left of Linen Shirt (Red / L)", refused.getString("add"));
    }

    @Test
    public void couponFailuresAndRemovingTheLastLine() {
        login("jane@store86.test", "secret");
        add("1009", "1009-1", 1);
        MainMenuTypeThree activity = openCartTab();
        assertEquals("1", text(activity, R.id.cart_custom_menu_textView));

        // An unknown code shows its status in the footer and in a toast, and the total stays at
        // $32.00 + $2.50 = $34.50.
        applyCoupon(activity, 1, "NOPE");
        AppTestSupport.waitFor(() -> shown(row(activity, 1), R.id.shopping_cart_coupon_code_status_tv));
        assertEquals("Invalid coupon code", text(row(activity, 1), R.id.shopping_cart_coupon_code_status_tv));
        assertEquals("Invalid coupon code", ShadowToast.getTextOfLatestToast());
        assertEquals("Total: $34.50", text(activity, R.id.txtview_total));

        // Offline, applying a coupon only brings up the connection toast.
        AppTestSupport.setOnline(false);
        applyCoupon(activity, 1, "SAVE10");
        AppTestSupport.waitFor(() -> "Please check your internet connection".equals(ShadowToast.getTextOfLatestToast()));

        // Removing the only line, once confirmed, leaves the empty view and hides the order bar.
        row(activity, 0).findViewById(R.id.img_remove_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> shown(activity, R.id.shopping_cart_page_empty_RelativeLayout));
        assertFalse(shown(activity, R.id.layout_place_order));
        // The main screen's badge follows the cart tab.
        assertFalse(shown(activity, R.id.cart_custom_menu_textView));
    }
}
