/*
 * Base for every backend call: a subclass builds its path in prepareRequest and calls send. Send
 * adds the app and device headers and hands this object to HttpRequest as its callback. The answer
 * comes back in onSuccess or onFailure; a parsed body goes to the subclass's onResponse, while
 * errors and non-JSON bodies become a failure Bundle. Every reply reaches replyTo as a Message
 * carrying the request's own code, so the screen matches answers by what.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.normevo.store86.R;

import org.apache.http.Header;
import org.json.JSONObject;

import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppInfo;
import plobalapps.android.baselib.utils.DeviceInfo;
import plobalapps.android.baselib.utils.ExceptionReporter;

/**
 * One request of the service to the platform backend, in the manner of InitRequest: it sends a
 * GET to the base url and replies to replyTo with the same code. Subclasses read the JSON reply,
 * update the local store first and then reply.
 */
public abstract class ServiceRequest extends ResponseHandler {

    protected final Messenger replyTo;
    protected final Context context;
    protected final int what;
    protected final Bundle data;

    // replyTo should be the response Messenger for the corresponding request
    public ServiceRequest(Messenger replyTo, Context context, int what, Bundle data) {
        this.replyTo = replyTo;
        this.context = context;
        this.what = what;
        // A null data becomes an empty Bundle, so subclasses read it without null checks and get
        // their defaults.
        this.data = data != null ? data : new Bundle();
    }

    public abstract void prepareRequest();

    // Reads the JSON reply: the store is updated before the reply is sent.
    protected abstract void onResponse(JSONObject json) throws Exception;

    protected String str(int resId) {
        return context.getString(resId);
    }

    // Sends base url + path; with no base url the request fails at once.
    protected void send(String path) {
        // The base url is read from preferences on each send, and the path is appended to it as
        // given.
        String baseUrl = context.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE).getString("base_url", "");
        if (TextUtils.isEmpty(baseUrl)) {
            // With no base url, no request is made and the caller gets a failure with no message.
            replyFailure(null);
            return;
        }
        HttpRequest request = new HttpRequest(this);
        request.addHeader("Api-Key", str(R.string.api_key));
        request.addHeader("App-Id", str(R.string.app_id));
        request.addHeader("Device-Id", DeviceInfo.getInstance(context).getMacId());
        request.addHeader("Code-Version", AppInfo.instance.getCodeVersion());
        request.addHeader("Platform", "ANDROID");
        request.send(baseUrl + path);
    }

    protected void reply(Bundle b) {
        // Without a replyTo the result is dropped silently.
        if (replyTo == null) {
            return;
        }
        Message message = Message.obtain(null, what);
        message.setData(b);
        try {
            replyTo.send(message);
        } catch (Exception e) {
            // A failed delivery is only reported, never retried.
            report(e);
        }
    }

    protected void replyFailure(String message) {
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", false);
        if (message != null) {
            b.putString(str(R.string.message), message);
        }
        reply(b);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            // The body is decoded as UTF-8. Any exception from onResponse, such as a missing
            // required key, is reported and answered with a failure that carries no message.
            onResponse(new JSONObject(new String(responseBody, "UTF-8")));
        } catch (Exception e) {
            report(e);
            replyFailure(null);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        String message = null;
        if (responseBody != null && responseBody.length > 0) {
            try {
                // The server's message field is used when the error body is JSON. The null default
                // keeps it null when the field is absent, so replyFailure leaves the message out.
                message = new JSONObject(new String(responseBody, "UTF-8")).optString("message", null);
            } catch (Exception e) {
                // not JSON: no message to show
            }
        }
        replyFailure(message);
    }

    protected void report(Exception e) {
        new ExceptionReporter(context, e, str(R.string.app_id), str(R.string.api_key), getClass().getSimpleName()).execute();
    }
}
