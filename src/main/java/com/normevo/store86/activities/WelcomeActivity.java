/*
 * Runs at launch. It saves the backend base URL, then asks for the store's settings with request
 * 1. When the reply succeeds it copies the returned values into AppGlobals.appConfig, sends
 * request 41 with the same app id and key, opens MainMenuTypeThree and finishes. When the reply
 * fails it hides the spinner and shows the best message it can find, in this order: the reply's
 * "message", the raw body, then a generic or no-connection text.
 */
package com.normevo.store86.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import com.normevo.store86.MainMenuTypeThree;
import com.normevo.store86.R;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppGlobals;
import plobalapps.android.baselib.utils.AppSettings;

/**
 * The launcher: points the requests at the backend, asks it for the store's settings (1),
 * applies them, asks for the analytics settings (41) and opens the main screen.
 * When the store cannot be reached it shows why and stays.
 */
public class WelcomeActivity extends ActivityRequestSender {

    /**
     * Replies to both 1 and 41 come here, but only 1 is acted on.
     */
    private final Messenger replyMessenger = new Messenger(new ReplyHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The URL is written with commit(), which writes synchronously, and before any request
        // goes out, so the requests and SettingsActivity find it already saved.
        getSharedPreferences("BaseUrlPreference", MODE_PRIVATE).edit()
                .putString("base_url", getString(R.string.base_url)).commit();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        sendRequest(1, settings(), replyMessenger);
    }

    // The settings InitRequest and AnalyticsRequest read.
    private Bundle settings() {
        Bundle data = new Bundle();
        data.putString("app_id", getString(R.string.app_id));
        data.putString("api_key", getString(R.string.api_key));
        return data;
    }

    private void handleInitResponse(Message msg) {
        Bundle b = msg.getData();
        String response = b.getString("RESPONSE");
        String message;
        try {
            // A null or non-JSON body throws here and lands in the catch, where the raw body
            // becomes the message.
            JSONObject json = new JSONObject(response);
            if (b.getBoolean("REQUEST_STATUS")) {
                applyConfig(json);
                // The analytics request goes out before this activity finishes; its reply is
                // stored by AnalyticsRequest and only passes through ReplyHandler.
                sendRequest(41, settings(), replyMessenger);
                startActivity(new Intent(this, MainMenuTypeThree.class));
                finish();
                return;
            }
            // A JSON error body without "message" shows the whole body text.
            message = json.optString("message", response);
        } catch (Exception e) {
            // no body, or not JSON
            message = response;
        }
        // When there is no usable text, the message depends on connectivity: the generic error
        // when connected, the check-internet text when not.
        if (message == null || message.isEmpty()) {
            message = getString(connectionDetector.isConnected() ? R.string.error_msg : R.string.check_internet);
        }
        findViewById(R.id.welcome_progressBar).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.welcome_message_textview)).setText(message);
    }

    private void applyConfig(JSONObject init) {
        AppSettings config = AppGlobals.appConfig;
        // Only platform keeps its current value when the key is absent; the other fields fall back
        // to "" or false.
        config.setPlatform(init.optString("platform", config.getPlatform()));
        config.setAppId(init.optString("app_id"));
        config.setUserId(init.optString("user_id"));
        config.setDeepLinkEnabled(init.optBoolean("deep_link"));
        config.setLinkedOptions(init.optBoolean("linked_options"));
        config.setMyAccountWebView(init.optBoolean("my_account_webview"));
        config.setTrackingLabel(init.optString("tracking_label"));
        config.setAnalyticsPrefix(init.optString("analytics_prefix"));
    }

    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The reply to 41 needs nothing: AnalyticsRequest stores it.
            if (msg.what == 1) {
                handleInitResponse(msg);
            }
        }
    }
}
