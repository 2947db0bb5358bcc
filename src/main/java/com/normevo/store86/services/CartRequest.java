/*
 * Turns a cart request code into one backend path, then shapes the JSON reply. Every reply carries
 * "REQUEST_STATUS" and the "TAG" it was sent with. Item changes and plain cart loads store the
 * returned items in DataManager. An item change also clears the stored checkout URL and reports
 * the server message under the tag's own key. With "send_order_details" set, a fresh 27 request
 * runs after the reply, to the same messenger.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;

import com.normevo.store86.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.model.PriceDetail;
import plobalapps.android.baselib.utils.DataManager;

/**
 * The cart: 9 one operation chosen by "TAG" (list, add, update, delete), 27 the price details,
 * 30 the cart again, 31 its validation. With "send_order_details" the price details follow as a
 * 27 reply.
 */
public class CartRequest extends ServiceRequest {

    /**
     * Set from "TAG" in the copied data, or "" when absent, so the tag comparisons below never see
     * null.
     */
    private final String tag;

    public CartRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
        tag = this.data.getString("TAG", "");
    }

    @Override
    public void prepareRequest() {
        // The item is only read for add, update and delete; the other requests may leave it out.
        CartItem item = (CartItem) data.getSerializable(str(R.string.cart_item));
        if (what == 27) {
            send("cart/totals");
        } else if (what == 31) {
            send("cart/validate");
        } else if (what == 9 && tag.equals(str(R.string.add))) {
            // The variant goes by id: the screens' variant index may be -1.
            send("cart/add?product_id=" + Uri.encode(item.getProduct().getId()) + "&variant_id="
                    + Uri.encode(item.getVariantId()) + "&quantity=" + item.getQuantity());
        } else if (what == 9 && tag.equals(str(R.string.update))) {
            // The new quantity comes from the int under "ID", and is 0 if that key is absent.
            send("cart/update?line_id=" + Uri.encode(item.getLocalId()) + "&quantity=" + data.getInt("ID"));
        } else if (what == 9 && tag.equals(str(R.string.delete))) {
            send("cart/delete?line_id=" + Uri.encode(item.getLocalId()));
        } else {
            // This covers 30, 9 with the list tag, and 9 with an unknown tag.
            send("cart");
        }
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        Bundle b = result(true);
        if (what == 27) {
            // The screens add the rows up themselves, so the server's own total is left out.
            ArrayList<PriceDetail> details = new ArrayList<PriceDetail>();
            JSONArray array = json.getJSONArray("details");
            for (int i = 0; i < array.length(); i++) {
                PriceDetail detail = ModelParser.priceDetail(array.getJSONObject(i));
                // Dropping the server's "Total" row means a rows-plus-total sum, as in
                // OrderConfirmationActivity, does not count the total twice.
                if (!detail.getName().equals("Total")) {
                    details.add(detail);
                }
            }
            b.putSerializable(str(R.string.list), details);
        } else if (what == 31) {
            // The validity flag is sent as the string "true" or "false".
            b.putString(str(R.string.cartValid), String.valueOf(json.getBoolean("valid")));
            b.putSerializable(str(R.string.list), ModelParser.cartItems(json.getJSONArray("items")));
        } else {
            ArrayList<CartItem> items = ModelParser.cartItems(json.getJSONArray("items"));
            // Every reply except 27 and 31 replaces the stored cart, including the item changes.
            DataManager.getInstance(context).setCartItems(items);
            if (isItemChange()) {
                // A confirmed order no longer matches the cart.
                DataManager.getInstance(context).setCheckoutUrl(null);
                // Item changes reply with the message under the tag's own key (add, update or
                // delete) instead of the item list.
                b.putString(tag, json.optString("message"));
            } else {
                b.putSerializable(str(R.string.list), items);
            }
            if (tag.equals(str(R.string.add))) {
                // The added item is found again by variant id; if several lines match, the last
                // one is sent.
                String variantId = ((CartItem) data.getSerializable(str(R.string.cart_item))).getVariantId();
                for (CartItem item : items) {
                    if (item.getVariantId().equals(variantId)) {
                        b.putSerializable(str(R.string.cart_item), item);
                    }
                }
            }
        }
        reply(b);
        // The follow-up runs only after the first reply has gone out, so the caller gets the cart
        // reply before the 27 price details.
        if (data.getBoolean("send_order_details")) {
            Bundle details = new Bundle();
            details.putString("TAG", str(R.string.list));
            new CartRequest(replyTo, context, 27, details).prepareRequest();
        }
    }

    // Add, update and delete failures carry the text under their own tag.
    @Override
    protected void replyFailure(String message) {
        // A null message gives a reply with only the status and the tag.
        Bundle b = result(false);
        if (message != null) {
            b.putString(isItemChange() ? tag : str(R.string.message), message);
        }
        reply(b);
    }

    private boolean isItemChange() {
        // Only code 9 counts as an item change, and only with the add, update or delete tag.
        return what == 9 && (tag.equals(str(R.string.add)) || tag.equals(str(R.string.update)) || tag.equals(str(R.string.delete)));
    }

    private Bundle result(boolean status) {
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", status);
        b.putString("TAG", tag);
        return b;
    }
}
