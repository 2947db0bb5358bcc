/*
 * Fetches one page of home products and hands back the server's next cursor under "TAG". The
 * screen sends that value on its next call until "products_end" comes back true.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;

import com.normevo.store86.R;

import org.json.JSONObject;

/**
 * 18: a page of the home screen's products, from the cursor sent as "TAG".
 */
public class HomeProductsRequest extends ServiceRequest {

    /**
     * Items asked for per page; package-visible so other classes in the package can read it.
     */
    static final int PAGE_SIZE = 6;

    public HomeProductsRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
    }

    @Override
    public void prepareRequest() {
        String cursor = data.getString("TAG");
        // A first call with no cursor sends it as empty text.
        send("home/products?cursor=" + Uri.encode(cursor == null ? "" : cursor) + "&size=" + PAGE_SIZE);
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", true);
        b.putString(str(R.string.product_list_title), json.optString("title"));
        b.putBoolean("products_end", json.optBoolean("end"));
        b.putString("TAG", json.optString("next"));
        b.putSerializable(str(R.string.product_list), ModelParser.products(json.getJSONArray("products")));
        reply(b);
    }
}
