/*
 * Shows the order number and the paid amount, loads the callback URL in a WebView, and clears the
 * stored checkout URL. When the caller passes "0" as the order id, the number is taken from the
 * URL's "order" query parameter.
 */
package com.normevo.store86.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.normevo.store86.R;
import com.normevo.store86.helpers.PriceFormatter;

import plobalapps.android.baselib.utils.DataManager;

/**
 * The order is paid: shows its number and amount, and the store's page at the callback "url",
 * whose loading completes the order.
 */
public class ThankYouActivity extends ActivityRequestSender {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thank_you);
        String url = getIntent().getStringExtra("url");
        String orderId = getIntent().getStringExtra("orderId");
        // The cart sends "0"; the callback url names the order.
        if ("0".equals(orderId)) {
            // For a url ending in "?order=1042" this gives "1042"; if the parameter is absent the
            // result is null.
            orderId = Uri.parse(url).getQueryParameter("order");
        }
        ((TextView) findViewById(R.id.thank_you_message_textview)).setText(getString(R.string.thank_you_order, orderId));
        // With no "payment_amount" extra the amount is 0, which formats as "0.00" before the
        // currency symbol is added.
        String amount = String.format("%.02f", getIntent().getFloatExtra("payment_amount", 0));
        ((TextView) findViewById(R.id.thank_you_amount_textview)).setText(getString(R.string.thank_you_amount, PriceFormatter.getInstance(this).formatPrice(amount)));
        ((WebView) findViewById(R.id.thank_you_webview)).loadUrl(url);
        // Clearing the URL means a later checkout starts again rather than reusing the paid one.
        DataManager.getInstance(this).setCheckoutUrl(null);
    }
}
