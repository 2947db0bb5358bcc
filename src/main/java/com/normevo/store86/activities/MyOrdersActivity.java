/*
 * Shows the customer's orders from the backend's orders path as plain text.
 */
package com.normevo.store86.activities;

import com.normevo.store86.R;
import com.normevo.store86.helpers.PriceFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer's orders, newest first, as the store's backend lists them.
 */
public class MyOrdersActivity extends AccountPageActivity {

    @Override
    protected int titleId() {
        return R.string.title_my_orders;
    }

    @Override
    protected String path() {
        return "orders";
    }

    @Override
    protected String text(JSONObject json) throws Exception {
        JSONArray orders = json.getJSONArray("orders");
        PriceFormatter formatter = PriceFormatter.getInstance(this);
        StringBuilder text = new StringBuilder();
        // Each order's id, date, status and formatted amount go through order_row, with blank
        // lines between blocks; trim drops the trailing pair, and an empty array gives no_orders
        // instead.
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            text.append(getString(R.string.order_row, order.getString("id"), order.getString("date"),
                    order.getString("status"), formatter.formatPrice(order.getString("amount")))).append("\n\n");
        }
        return orders.length() > 0 ? text.toString().trim() : getString(R.string.no_orders);
    }
}
