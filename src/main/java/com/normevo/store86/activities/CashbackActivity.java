package com.normevo.store86.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normevo.store86.R;
import com.normevo.store86.services.ServiceRequest;

import org.json.JSONObject;

import plobalapps.android.baselib.helper.Utility;

/**
 * The customer's cashback balance, as the store's backend reports it.
 */
public class CashbackActivity extends ActivityRequestSender {

    private ProgressBar progressBar;
    private TextView balanceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_page);
        setTitle(R.string.title_cashback);
        progressBar = (ProgressBar) findViewById(R.id.account_page_progressBar);
        balanceText = (TextView) findViewById(R.id.account_page_textview);
        progressBar.setVisibility(View.VISIBLE);
        new CashbackRequest().prepareRequest();
    }

    // A screen of its own has no product menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    // No service code carries the cashback, so the screen asks the backend itself.
    private class CashbackRequest extends ServiceRequest {

        CashbackRequest() {
            super(null, CashbackActivity.this, 0, null);
        }

        @Override
        public void prepareRequest() {
            send("cashback");
        }

        @Override
        protected void onResponse(JSONObject json) throws Exception {
            String balance = json.getString("currency") + Utility.getInstance(context).formatAmount(json.getString("balance"));
            progressBar.setVisibility(View.GONE);
            balanceText.setText(getString(R.string.cashback_balance, balance));
        }

        @Override
        protected void replyFailure(String message) {
            progressBar.setVisibility(View.GONE);
            balanceText.setText(message != null ? message : getString(R.string.error_msg));
        }
    }
}
