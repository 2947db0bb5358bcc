package com.normevo.store86.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import org.json.JSONObject;

// Skeleton: its owner fills in the request and the reply.
public class ProductListRequest extends ServiceRequest {

    public ProductListRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
    }

    @Override
    public void prepareRequest() {
        replyFailure(null);
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
    }
}
