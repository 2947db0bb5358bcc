package com.normevo.store86.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normevo.store86.R;
import com.normevo.store86.helpers.PriceFormatter;
import com.normevo.store86.services.ServiceRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer's orders, newest first, as the store's backend lists them.
 */
public class MyOrdersActivity extends ActivityRequestSender {

    private ProgressBar progressBar;
    private TextView ordersText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_page);
        setTitle(R.string.title_my_orders);
        progressBar = (ProgressBar) findViewById(R.id.account_page_progressBar);
        ordersText = (TextView) findViewById(R.id.account_page_textview);
        progressBar.setVisibility(View.VISIBLE);
        new OrdersRequest().prepareRequest();
    }

    // A screen of its own has no product menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    // No service code carries the orders, so the screen asks the backend itself.
    private class OrdersRequest extends ServiceRequest {

        OrdersRequest() {
            super(null, MyOrdersActivity.this, 0, null);
        }

        @Override
        public void prepareRequest() {
            send("orders");
        }

        @Override
        protected void onResponse(JSONObject json) throws Exception {
            JSONArray orders = json.getJSONArray("orders");
            PriceFormatter formatter = PriceFormatter.getInstance(context);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                text.append(getString(R.string.order_row, order.getString("id"), order.getString("date"),
                        order.getString("status"), formatter.formatPrice(order.getString("amount")))).append("\n\n");
            }
            progressBar.setVisibility(View.GONE);
            ordersText.setText(orders.length() > 0 ? text.toString().trim() : getString(R.string.no_orders));
        }

        @Override
        protected void replyFailure(String message) {
            progressBar.setVisibility(View.GONE);
            ordersText.setText(message != null ? message : getString(R.string.error_msg));
        }
    }
}
