/*
 * Sends the form fields as query parameters of one GET and replies success on any parsed answer,
 * ignoring its content.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;

import org.json.JSONObject;

/**
 * 43: sends the enquiry form of the product details screen.
 */
public class EnquiryRequest extends ServiceRequest {

    /**
     * Sets the order of the query: product_id follows "?" and each later field follows "&". A
     * field absent from data goes out empty, e.g. enquiry?product_id=&option_id=... for an empty
     * form.
     */
    private static final String[] FIELDS = {"product_id", "option_id", "quantity", "name", "email", "mobile", "message"};

    public EnquiryRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
    }

    @Override
    public void prepareRequest() {
        StringBuilder path = new StringBuilder("enquiry");
        for (int i = 0; i < FIELDS.length; i++) {
            path.append(i == 0 ? "?" : "&").append(FIELDS[i]).append('=').append(Uri.encode(data.getString(FIELDS[i], "")));
        }
        send(path.toString());
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", true);
        reply(b);
    }
}
