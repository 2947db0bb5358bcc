/*
 * Both codes look up a product by the id of a Product passed in data, under a different key per
 * code. Code 6 replies the parsed full product under the same list key. Any other code replies the
 * description body and whether that body is a url.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;

import com.normevo.store86.R;

import org.json.JSONObject;

import plobalapps.android.baselib.model.Product;

/**
 * 6: the full product for the one sent under "list". 42: the description of the one sent under
 * "product", HTML or a URL.
 */
public class ProductRequest extends ServiceRequest {

    public ProductRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
    }

    @Override
    public void prepareRequest() {
        if (what == 6) {
            Product product = (Product) data.getSerializable(str(R.string.list));
            // The id is URL-encoded so it stays a single query value.
            send("product?id=" + Uri.encode(product.getId()));
        } else {
            Product product = (Product) data.getSerializable("product");
            send("product/description?id=" + Uri.encode(product.getId()));
        }
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", true);
        if (what == 6) {
            b.putSerializable(str(R.string.list), ModelParser.product(json));
        } else {
            // An absent is_url reads as false, so the body is then taken as HTML.
            b.putBoolean(str(R.string.is_desc_url), json.optBoolean("is_url"));
            b.putString(str(R.string.bundle_pdp_desc), json.optString("body"));
        }
        reply(b);
    }
}
