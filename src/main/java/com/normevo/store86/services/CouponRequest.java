/*
 * Coupon handling runs as two GETs on one handler: the apply call, then on success a second call.
 * The second call's answer lands in the same onResponse and is told apart by the applied flag. A
 * failed apply replies the outcome and then the coupon details built from the apply answer itself,
 * with no second call.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;

import com.normevo.store86.R;

import org.json.JSONObject;

/**
 * 35: applies the coupon code. Two replies follow: "TAG" coupon with the outcome, then "TAG"
 * tag_details with the coupon's state; an applied coupon also sends the new price details (27).
 */
public class CouponRequest extends ServiceRequest {

    /**
     * Set only after a successful apply; once true, the next response is read as the coupon's
     * state rather than as an apply result.
     */
    private boolean applied;

    public CouponRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
    }

    @Override
    public void prepareRequest() {
        // A missing code is sent as empty text.
        send("coupon/apply?code=" + Uri.encode(data.getString(str(R.string.coupon), "")));
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        if (applied) {
            reply(details(true, json));
            Bundle details = new Bundle();
            details.putString("TAG", str(R.string.list));
            new CartRequest(replyTo, context, 27, details).prepareRequest();
            return;
        }
        // Only the exact text success counts; a missing status makes getString throw, and the base
        // class then replies a failure.
        boolean success = json.getString("status").equals("success");
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", success);
        b.putString("TAG", str(R.string.coupon));
        b.putString(str(R.string.message), json.optString("message"));
        reply(b);
        if (success) {
            applied = true;
            send("coupon");
        } else {
            reply(details(false, json));
        }
    }

    @Override
    protected void replyFailure(String message) {
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", false);
        b.putString("TAG", str(R.string.coupon));
        b.putString(str(R.string.message), message != null ? message : str(R.string.error_msg));
        reply(b);
    }

    private Bundle details(boolean status, JSONObject json) {
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", status);
        b.putString("TAG", str(R.string.tag_details));
        b.putString(str(R.string.status), json.optString("status"));
        b.putString("couponCode", json.optString("code"));
        b.putString("success_status", json.optString("success_status"));
        b.putString("failure_status", json.optString("failure_status"));
        b.putString(str(R.string.message), json.optString("message"));
        return b;
    }
}
