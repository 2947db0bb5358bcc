/*
 * Builds the order confirmation screen from the address passed under the "add" key, or the
 * selected address when none is passed, and from the cart items DataManager holds. On creation it
 * asks for the price details (27) and draws them when they arrive. The confirm button sends 16
 * with the address. Both requests reply through one messenger, so ReplyHandler tells them apart by
 * msg.what: a failure shows its message, a successful 27 fills the details, and any other success
 * returns the address as the result and closes the screen.
 */
package com.normevo.store86.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.normevo.store86.R;
import com.normevo.store86.helpers.PriceFormatter;

import java.util.ArrayList;

import plobalapps.android.baselib.model.Address;
import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.model.PriceDetail;
import plobalapps.android.baselib.utils.DataManager;

/**
 * Shows the cart, its price details and the address ("add", or the selected address); confirming
 * creates the order and returns the address to the cart, where place order then opens its payment.
 */
public class OrderConfirmationActivity extends ActivityRequestSender {

    /**
     * Set once in onCreate; the same object is sent with the order request and handed back as the
     * result.
     */
    private Address address;
    private View progressBar;
    /**
     * Both requests reply through this messenger, and its handler runs on the thread that built
     * the activity.
     */
    private final Messenger messenger = new Messenger(new ReplyHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirmation);
        progressBar = findViewById(R.id.order_confirmation_progressBar);
        // An address passed in the intent takes precedence; the getString(R.string.add) key is
        // also the one used for the request and the result.
        address = (Address) getIntent().getSerializableExtra(getString(R.string.add));
        if (address == null) {
            address = DataManager.getSelectedAddress();
        }
        ((TextView) findViewById(R.id.order_confirmation_address_textview)).setText(getString(R.string.deliver_to) + "\n"
                + getString(R.string.address_row, address.getName(), address.getLine1(), address.getCity(), address.getZip(), address.getPhone()));
        // Each row ends in a newline, and trim() later drops the one after the last row.
        String items = "";
        for (CartItem item : DataManager.getInstance(this).getCartItems()) {
            // Html.fromHtml turns entities and tags in the title into plain text before it is
            // formatted, so a title of "A &amp; B" shows as "A & B".
            items += getString(R.string.order_item_row, Html.fromHtml(item.getProduct().getTitle()), item.getQuantity()) + "\n";
        }
        ((TextView) findViewById(R.id.order_confirmation_items_textview)).setText(items.trim());
        findViewById(R.id.order_confirmation_confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any reply hides the progress bar again in ReplyHandler, whether it succeeded or
                // failed.
                progressBar.setVisibility(View.VISIBLE);
                Bundle data = new Bundle();
                data.putString("ID", getString(R.string.create_order));
                data.putSerializable(getString(R.string.add), address);
                // PriceFormatter.dispatch routes 16 to ValueRequest.
                sendRequest(16, data, messenger);
            }
        });
        Bundle data = new Bundle();
        data.putString("TAG", getString(R.string.list));
        // PriceFormatter.dispatch routes 27 to CartRequest, which replies with the price rows
        // under the "list" key, leaving out the server's "Total" row.
        sendRequest(27, data, messenger);
    }

    // The rows as the cart shows them, then their total.
    private void showDetails(ArrayList<PriceDetail> details) {
        PriceFormatter formatter = PriceFormatter.getInstance(this);
        String text = "";
        // Additions count up and the other rows count down, so rows of 100.00 (an addition) and
        // 10.00 (not an addition) give a total of 90.00.
        float total = 0;
        for (PriceDetail detail : details) {
            text += getString(R.string.order_detail_row, detail.getName(), formatter.formatPrice(String.format("%.02f", detail.getValue()))) + "\n";
            total += detail.isAddition() ? detail.getValue() : -detail.getValue();
        }
        // The total row is added after the loop and has no trailing newline.
        text += String.format(getString(R.string.msg_total_tems_count), formatter.formatPrice(String.format("%.02f", total)));
        ((TextView) findViewById(R.id.order_confirmation_details_textview)).setText(text);
    }

    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            Bundle b = msg.getData();
            // If the reply carries no "message" text, the generic error text is shown.
            if (!b.getBoolean("REQUEST_STATUS")) {
                showMessage(b.getString(getString(R.string.message), getString(R.string.error_msg)));
            } else if (msg.what == 27) {
                showDetails((ArrayList<PriceDetail>) b.getSerializable(getString(R.string.list)));
            } else {
                // The caller reads the address back from the "add" extra of the result.
                setResult(RESULT_OK, new Intent().putExtra(getString(R.string.add), address));
                finish();
            }
        }
    }
}
