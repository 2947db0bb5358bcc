/*
 * Base for account screens that load one text through PageRequest: a subclass names the title, the
 * backend path and how to turn the JSON reply into text. onCreate shows the spinner and sends the
 * request; the reply or the failure hides it and fills the single text view.
 */
package com.normevo.store86.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normevo.store86.R;
import com.normevo.store86.services.ServiceRequest;

import org.json.JSONObject;

/**
 * An account screen showing one text from the store's backend. No service code carries these
 * texts, so the screen asks the backend itself.
 */
public abstract class AccountPageActivity extends ActivityRequestSender {

    private ProgressBar progressBar;
    private TextView pageText;

    protected abstract int titleId();

    // The backend path that gives the text.
    protected abstract String path();

    /**
     * Turns the reply into the shown text; any exception it throws stops onResponse before the
     * spinner is hidden.
     */
    protected abstract String text(JSONObject json) throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_page);
        setTitle(titleId());
        progressBar = (ProgressBar) findViewById(R.id.account_page_progressBar);
        pageText = (TextView) findViewById(R.id.account_page_textview);
        progressBar.setVisibility(View.VISIBLE);
        // Sent only after the views are found, since both callbacks touch them.
        new PageRequest().prepareRequest();
    }

    // A screen of its own has no product menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private class PageRequest extends ServiceRequest {

        PageRequest() {
            super(null, AccountPageActivity.this, 0, null);
        }

        @Override
        public void prepareRequest() {
            send(path());
        }

        @Override
        protected void onResponse(JSONObject json) throws Exception {
            String text = text(json);
            progressBar.setVisibility(View.GONE);
            pageText.setText(text);
        }

        @Override
        protected void replyFailure(String message) {
            progressBar.setVisibility(View.GONE);
            // Falls back to error_msg when the failure has no message.
            pageText.setText(message != null ? message : getString(R.string.error_msg));
        }
    }
}
