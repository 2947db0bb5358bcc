/*
 * Each request asks for the page after the one named in "TAG" and sends that page number back as
 * the new "TAG". The screen pages forward by echoing it on its next call.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;

import com.normevo.store86.R;

import org.json.JSONObject;

/**
 * 7: the products whose title holds the "keywords", a page after the one sent as "TAG" ("0" for a
 * new search). The reply's "TAG" is the page it holds, so the first page is "1".
 */
public class SearchRequest extends ServiceRequest {

    public SearchRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
    }

    private int page() {
        // E.g. "2" asks for page 3; a non-numeric TAG throws NumberFormatException before any
        // request is sent.
        return Integer.parseInt(data.getString("TAG", "0")) + 1;
    }

    @Override
    public void prepareRequest() {
        send("search?q=" + Uri.encode(data.getString(str(R.string.keywords), "")) + "&page=" + page());
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", true);
        b.putBoolean("products_end", json.optBoolean("end"));
        b.putString("TAG", String.valueOf(page()));
        b.putSerializable(str(R.string.product_list), ModelParser.products(json.getJSONArray("products")));
        reply(b);
    }

    // The screen uses only the replies for the keywords still in its search box.
    @Override
    protected void reply(Bundle b) {
        // Failure replies pass through here as well, since replyFailure calls reply, so every
        // answer names its keywords.
        b.putString(str(R.string.keywords), data.getString(str(R.string.keywords), ""));
        super.reply(b);
    }
}
