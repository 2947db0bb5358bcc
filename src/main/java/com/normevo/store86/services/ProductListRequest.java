/*
 * One class serves the sort options (12) and category pages (any other code). A page request
 * builds its query from the category id, the cursor, an order and the ticked filters. When the
 * answer is for the first page, it goes out as two messages in order: first the filter facets as
 * code 33, then the page itself under the request's own code with the next cursor in "TAG".
 */
package com.normevo.store86.services;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.normevo.store86.R;

import org.json.JSONObject;

import java.util.ArrayList;

import plobalapps.android.baselib.model.FilterOption;

/**
 * 12: the sort options. 5: a page of a category's products from the cursor sent as "TAG", in the
 * order "ORDER" (or the sort key "SORT_ORDER"), with the values ticked in the filter list; the
 * first page also pushes the category's filter facets as 33 to the same replyTo.
 */
public class ProductListRequest extends ServiceRequest {

    public ProductListRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
    }

    @Override
    public void prepareRequest() {
        if (what == 12) {
            send("sort_options");
            return;
        }
        String order = data.getString("ORDER");
        // An empty or missing ORDER falls back to SORT_ORDER, and to empty text when both are
        // absent.
        if (TextUtils.isEmpty(order)) {
            order = data.getString("SORT_ORDER", "");
        }
        send("products?category=" + Uri.encode(data.getString("ID")) + "&cursor=" + Uri.encode(data.getString("TAG", ""))
                + "&order=" + Uri.encode(order) + "&filter=" + Uri.encode(filter()));
    }

    // "Color:Red,Size:M": the ticked values of each filter option.
    @SuppressWarnings("unchecked")
    private String filter() {
        // Options are walked in list order and values in their selected order. Options with
        // nothing ticked add nothing, and with nothing ticked at all the result is empty text.
        StringBuilder filter = new StringBuilder();
        ArrayList<FilterOption> options = (ArrayList<FilterOption>) data.getSerializable(str(R.string.filter));
        for (int i = 0; options != null && i < options.size(); i++) {
            for (String value : options.get(i).getSelected()) {
                filter.append(filter.length() > 0 ? "," : "").append(options.get(i).getName()).append(':').append(value);
            }
        }
        return filter.toString();
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", true);
        if (what == 12) {
            b.putSerializable(str(R.string.avail_soting_type_list), ModelParser.sortOptions(json.getJSONArray("options")));
            reply(b);
            return;
        }
        String cursor = data.getString("TAG", "");
        // A first page is one asked for with an empty cursor or "0". Later pages skip the facets,
        // and with no replyTo there is nobody to send them to.
        if (replyTo != null && (cursor.isEmpty() || cursor.equals("0"))) {
            Bundle facets = new Bundle();
            facets.putString("TAG", str(R.string.list));
            facets.putSerializable(str(R.string.list), ModelParser.filterOptions(json.getJSONArray("filters")));
            Message message = Message.obtain(null, 33);
            message.setData(facets);
            // Sent straight through replyTo rather than via reply, since reply would stamp the
            // request's own code. A send failure here throws out of onResponse and becomes a
            // failure reply.
            replyTo.send(message);
        }
        b.putSerializable(str(R.string.product_list), ModelParser.products(json.getJSONArray("products")));
        b.putBoolean("products_end", json.optBoolean("end"));
        b.putString("TAG", json.optString("next"));
        // Tells the screen whether any filter value is ticked for this page.
        b.putBoolean(str(R.string.filter), filter().length() > 0);
        reply(b);
    }
}
