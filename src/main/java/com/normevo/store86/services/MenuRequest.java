/*
 * Any code other than 11 asks for the more menu. The reply passes the items array as raw JSON text
 * for the screen to parse, and a missing items array becomes a failure reply.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import org.json.JSONObject;

/**
 * 11 the info menu, 38 the more menu: the items as a JSON array text under "TAG".
 */
public class MenuRequest extends ServiceRequest {

    public MenuRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
    }

    @Override
    public void prepareRequest() {
        send("menus?type=" + (what == 11 ? "info" : "more"));
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", true);
        b.putString("TAG", json.getJSONArray("items").toString());
        reply(b);
    }
}
