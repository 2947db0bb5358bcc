/*
 * Requests a menu from the service with the code from menuCode and renders the reply as one HTML
 * text. The request goes out from onCreate through sendRequest with a MenuHandler messenger, so it
 * waits in the base class queue until the service binds. Subclasses change only menuCode and
 * titleId, and the reply handling stays here.
 */
package com.normevo.store86.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normevo.store86.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store's "more" menu pages (11 gives the "info" menu instead) as one text: each title
 * with its link or body.
 */
public class FAQActivity extends ActivityRequestSender {

    private ProgressBar progressBar;
    private TextView pagesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_page);
        setTitle(titleId());
        progressBar = (ProgressBar) findViewById(R.id.account_page_progressBar);
        pagesText = (TextView) findViewById(R.id.account_page_textview);
        progressBar.setVisibility(View.VISIBLE);
        sendRequest(menuCode(), null, new Messenger(new MenuHandler()));
    }

    /**
     * 38 by default; ContactUsActivity overrides it with 11.
     */
    protected int menuCode() {
        return 38;
    }

    protected int titleId() {
        return R.string.title_faq;
    }

    // A screen of its own has no product menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @SuppressLint("HandlerLeak")
    private class MenuHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Hidden first, so the spinner goes away on every path, including errors.
            progressBar.setVisibility(View.GONE);
            try {
                if (!msg.getData().getBoolean("REQUEST_STATUS")) {
                    pagesText.setText(R.string.error_msg);
                    return;
                }
                // The same order as the More tab: a url first, then body_html, then body.
                JSONArray items = new JSONArray(msg.getData().getString("TAG"));
                StringBuilder html = new StringBuilder();
                // Example: [{"title":"Shipping","body":"3 days"}] builds <b>Shipping</b><br>3
                // days<br><br>; a url is added as plain text, not as a link.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    html.append("<b>").append(item.optString("title")).append("</b><br>");
                    if (!TextUtils.isEmpty(item.optString("url"))) {
                        html.append(item.getString("url"));
                    } else if (!TextUtils.isEmpty(item.optString("body_html"))) {
                        html.append(item.getString("body_html"));
                    } else {
                        html.append(item.optString("body"));
                    }
                    html.append("<br><br>");
                }
                pagesText.setText(Html.fromHtml(html.toString()));
            } catch (Exception e) {
                // A missing or malformed TAG string ends here with the generic error.
                pagesText.setText(R.string.error_msg);
            }
        }
    }
}
