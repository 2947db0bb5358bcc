/*
 * Answers one request for a single value: the string under "TAG" (what 8) or "ID" (what 16) is
 * matched against string resources to pick the work. prepareRequest either hands a server path to
 * send, or, for get_url and call_back, replies at once with no request. onResponse then turns the
 * returned JSON into the reply for the same key. The checkout URL held by DataManager ties
 * requests together: create_order stores it, and get_url and get_view_type read it, so get_url
 * only succeeds after an order was created.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;

import com.normevo.store86.R;

import org.json.JSONObject;

import java.util.ArrayList;

import plobalapps.android.baselib.model.Address;
import plobalapps.android.baselib.utils.DataManager;

/**
 * One value, echoed under the key that asked for it: 8 by "TAG" (is_user_loged_in, config,
 * tag_login) and 16 by "ID" for the checkout (config, get_url, call_back, get_view_type,
 * addresses, create_order).
 */
public class ValueRequest extends ServiceRequest {

    private final String keyName;
    private final String key;

    /**
     * The key defaults to "" when absent, so the equals checks below never meet null.
     */
    public ValueRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
        keyName = what == 16 ? "ID" : "TAG";
        key = this.data.getString(keyName, "");
    }

    @Override
    public void prepareRequest() {
        // Both keys ask for the login status; onResponse tells them apart and adds the checkout
        // flag only for get_view_type.
        if (key.equals(str(R.string.is_user_loged_in)) || key.equals(str(R.string.get_view_type))) {
            send("login/status");
        } else if (key.equals(str(R.string.config))) {
            send("config");
        } else if (key.equals(str(R.string.tag_login))) {
            if (data.getBoolean("is_guest_login")) {
                send("login?guest=true");
            } else {
                // Uri.encode escapes characters such as & and = in the email or password, which
                // would otherwise split the query.
                send("login?email=" + Uri.encode(data.getString("email", "")) + "&password=" + Uri.encode(data.getString("password", "")));
            }
        } else if (key.equals(str(R.string.addresses))) {
            // A bundle carrying "name" adds a new address, otherwise the saved list is fetched;
            // both answers are read from the "addresses" array.
            if (data.containsKey("name")) {
                send("addresses/add?name=" + Uri.encode(data.getString("name")) + "&line1=" + Uri.encode(data.getString("line1"))
                        + "&city=" + Uri.encode(data.getString("city")) + "&zip=" + Uri.encode(data.getString("zip"))
                        + "&phone=" + Uri.encode(data.getString("phone")));
            } else {
                send("addresses");
            }
        } else if (key.equals(str(R.string.create_order))) {
            send("orders/create?address_id=" + Uri.encode(((Address) data.getSerializable(str(R.string.add))).getId()));
        } else if (key.equals(str(R.string.get_url))) {
            // Stored by a create_order reply below; while none is stored this branch replies with
            // a failure.
            String url = DataManager.getInstance(context).getCheckoutUrl();
            if (url == null) {
                replyFailure(null);
                return;
            }
            Bundle b = success();
            b.putString("TAG", url);
            reply(b);
        } else if (key.equals(str(R.string.call_back))) {
            // The payment page ends on the store's checkout/done page.
            ArrayList<String> urls = new ArrayList<String>();
            // checkout/done is appended with no separator, so the stored base URL needs its own
            // trailing "/".
            urls.add(context.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE).getString("base_url", "") + "checkout/done");
            Bundle b = success();
            b.putSerializable(key, urls);
            reply(b);
        } else {
            replyFailure(null);
        }
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        Bundle b = success();
        if (key.equals(str(R.string.config))) {
            JSONObject config = new JSONObject();
            // What 16 is the checkout's config and reads only the back-press setting; what 8 reads
            // share_app and whether the login button is shown.
            if (what == 16) {
                config.put("checkout_backpress", json.getJSONObject("checkout").getBoolean("backpress"));
            } else {
                config.put(str(R.string.share_app), json.getString("share_app"));
                config.put(str(R.string.is_login_btn_req), json.getBoolean("login_button"));
            }
            // The config goes back as one JSON string, e.g. {"checkout_backpress":true}, not as
            // separate bundle entries.
            b.putString(key, config.toString());
        } else if (key.equals(str(R.string.addresses))) {
            b.putSerializable(str(R.string.list), ModelParser.addresses(json.getJSONArray("addresses")));
        } else if (key.equals(str(R.string.create_order))) {
            // Stored so that later get_url and get_view_type requests see the confirmed order.
            DataManager.getInstance(context).setCheckoutUrl(json.getString("checkout_url"));
            b.putString("TAG", json.getString("order_id"));
        } else {
            b.putBoolean(str(R.string.is_user_loged_in), json.getBoolean("logged_in"));
            if (key.equals(str(R.string.get_view_type))) {
                // true: an order is confirmed, so place order goes on to its payment page
                b.putBoolean("TAG", DataManager.getInstance(context).getCheckoutUrl() != null);
            }
        }
        reply(b);
    }

    // Every reply, failures too, echoes the key that asked for it.
    @Override
    protected void reply(Bundle b) {
        // keyName is "ID" or "TAG" by what, so the caller finds its key where it sent it.
        b.putString(keyName, key);
        super.reply(b);
    }

    /**
     * Every successful reply starts from this bundle; failures go through replyFailure instead.
     */
    private Bundle success() {
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", true);
        return b;
    }
}
