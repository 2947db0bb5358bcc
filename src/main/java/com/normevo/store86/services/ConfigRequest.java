/*
 * Every code fetches the same config document and answers with only the slice its screen reads.
 * The branch is chosen by what, and for any code other than 29, 32 and 15 by the "TAG" sent in
 * data. Each branch pulls one section object and copies a few flags or titles into the reply
 * Bundle. A missing section makes getJSONObject throw, which the base class turns into a failure
 * reply. A tag that matches no branch still replies, carrying only the success status.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;
import android.text.TextUtils;

import com.normevo.store86.R;

import org.json.JSONObject;

/**
 * The store settings the screens ask for: 29 the home title, 34 one section chosen by "TAG",
 * 32 the product details flags, 15 the My Account page.
 */
public class ConfigRequest extends ServiceRequest {

    public ConfigRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
    }

    @Override
    public void prepareRequest() {
        send("config");
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", true);
        if (what == 29) {
            JSONObject home = json.getJSONObject("home");
            // Home and product details reply with a small JSON object as text under the config
            // key, not as separate Bundle entries, so the screen parses it back.
            JSONObject config = new JSONObject();
            config.put(str(R.string.product_list_title), home.optBoolean("show_title"));
            config.put(str(R.string.message), home.optString("title"));
            b.putString(str(R.string.config), config.toString());
        } else if (what == 32) {
            JSONObject pdp = json.getJSONObject("pdp");
            JSONObject config = new JSONObject();
            // The flag is true whenever the section carries any non-empty shipping_charge text,
            // whatever its value; an absent or empty field gives false.
            config.put(str(R.string.shipping_charge), !TextUtils.isEmpty(pdp.optString("shipping_charge")));
            config.put(str(R.string.is_more_section), pdp.optBoolean("more_section"));
            b.putString(str(R.string.config), config.toString());
        } else if (what == 15) {
            JSONObject account = json.getJSONObject("my_account");
            // A missing "available" counts as available; the account url comes back under "TAG",
            // empty when absent.
            b.putBoolean(str(R.string.is_myaccount_avail), account.optBoolean("available", true));
            b.putString("TAG", account.optString("url"));
        } else {
            String tag = data.getString("TAG", "");
            if (tag.equals(str(R.string.category)) || tag.equals(str(R.string.search))) {
                // The tag's own string doubles as the section key here, so category and search
                // each read their pagination flag from the section of the same name.
                b.putBoolean(str(R.string.is_pagination), json.getJSONObject(tag).optBoolean("pagination"));
            } else if (tag.equals(str(R.string.product))) {
                b.putBoolean(str(R.string.filter), json.getJSONObject("product").optBoolean("filter"));
            } else if (tag.equals(str(R.string.more_page))) {
                JSONObject more = json.getJSONObject("more_page");
                b.putBoolean(str(R.string.is_contact_us), more.optBoolean("contact_us"));
                b.putBoolean(str(R.string.is_show_your_love), more.optBoolean("show_your_love"));
                b.putString(str(R.string.tag_more_title), more.optString("more_title"));
                b.putString(str(R.string.tag_info_title), more.optString("info_title"));
                b.putString(str(R.string.tag_show_love_title), more.optString("show_love_title"));
                b.putString(str(R.string.tag_showContactUs_title), more.optString("contact_us_title"));
            } else if (tag.equals(str(R.string.cart))) {
                b.putBoolean(str(R.string.coupon), json.getJSONObject("cart").optBoolean("coupon"));
            } else if (tag.equals(str(R.string.cart_order_details))) {
                // Present only when the order details are shown: its presence reloads the cart.
                if (json.optBoolean("cart_order_details")) {
                    b.putBoolean(str(R.string.cart_order_details), true);
                }
            }
        }
        reply(b);
    }
}
