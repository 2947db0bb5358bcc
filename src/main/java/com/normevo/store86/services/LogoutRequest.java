/*
 * One handler serves both codes: the code picks the path and, on reply, whether local lists are
 * cleared or the login state is passed back.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import com.normevo.store86.R;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.DataManager;

/**
 * 23 logs the customer out; 24 (preview reset) clears the device's state on the server and here.
 */
public class LogoutRequest extends ServiceRequest {

    public LogoutRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
    }

    @Override
    public void prepareRequest() {
        send(what == 24 ? "reset" : "logout");
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", true);
        if (what == 24) {
            // Both local lists are emptied only after the server answered and before the reply, so
            // the screen already sees them empty.
            DataManager.getInstance(context).getWishList().clear();
            DataManager.getInstance(context).getCartItems().clear();
        } else {
            // A missing logged_in field throws, which becomes a failure reply.
            b.putBoolean(str(R.string.is_user_loged_in), json.getBoolean("logged_in"));
        }
        reply(b);
    }
}
