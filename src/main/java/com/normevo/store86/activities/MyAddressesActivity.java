/*
 * Shows the customer's saved addresses and turns a picked address into a cart validation step.
 * Loading and adding both go through requestAddresses as request 16, so every reply redraws the
 * whole list. Picking an address stores it in DataManager and, when a caller waits for a result,
 * sends request 31. All replies arrive at one handler, which sorts them by the reply's what code
 * and uses pickedAddress to know which address was validated.
 */
package com.normevo.store86.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevo.store86.R;

import java.util.ArrayList;

import plobalapps.android.baselib.model.Address;
import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.utils.DataManager;

/**
 * Lists the customer's addresses and adds new ones. Started for a result by the cart, picking an
 * address validates the cart: a valid cart goes on to the order confirmation, which answers the
 * cart in this screen's place; otherwise the cart gets "cartValid" "false", the failed items
 * ("validate_list") and the address ("add").
 */
public class MyAddressesActivity extends ActivityRequestSender {

    private LinearLayout addressList;
    private View progressBar;
    /**
     * Kept between the validation request and its reply, so handleValidation can return it.
     */
    private Address pickedAddress;
    private final Messenger messenger = new Messenger(new ReplyHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_addresses);
        addressList = (LinearLayout) findViewById(R.id.my_addresses_list_LinearLayout);
        progressBar = findViewById(R.id.my_addresses_progressBar);
        findViewById(R.id.my_addresses_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle fields = new Bundle();
                fields.putString("name", text(R.id.my_addresses_name_edittext));
                fields.putString("line1", text(R.id.my_addresses_line1_edittext));
                fields.putString("city", text(R.id.my_addresses_city_edittext));
                fields.putString("zip", text(R.id.my_addresses_zip_edittext));
                fields.putString("phone", text(R.id.my_addresses_phone_edittext));
                requestAddresses(fields);
            }
        });
        // An empty bundle only lists; the add button's bundle also carries the new fields.
        requestAddresses(new Bundle());
    }

    private String text(int id) {
        // Trimmed, so a field of spaces is sent empty.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    // With address fields the address is added first.
    private void requestAddresses(Bundle data) {
        progressBar.setVisibility(View.VISIBLE);
        // ID is added to whichever bundle is passed, including the one holding new address fields.
        data.putString("ID", getString(R.string.addresses));
        sendRequest(16, data, messenger);
    }

    private void showAddresses(ArrayList<Address> addresses) {
        // Clears the old rows first, so a reply after adding shows each address once.
        addressList.removeAllViews();
        for (final Address address : addresses) {
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.my_addresses_item, addressList, false);
            row.setText(getString(R.string.address_row, address.getName(), address.getLine1(), address.getCity(), address.getZip(), address.getPhone()));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickAddress(address);
                }
            });
            addressList.addView(row);
        }
        // The empty note shows only when the list has no addresses.
        findViewById(R.id.my_addresses_empty_textview).setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void pickAddress(Address address) {
        // Stored before the check, so a pick made from the profile still becomes the selected
        // address.
        DataManager.setSelectedAddress(address);
        // Opened from the profile only to manage the addresses.
        if (getCallingActivity() == null) {
            return;
        }
        pickedAddress = address;
        progressBar.setVisibility(View.VISIBLE);
        Bundle data = new Bundle();
        data.putString("TAG", getString(R.string.validate));
        sendRequest(31, data, messenger);
    }

    @SuppressWarnings("unchecked")
    private void handleValidation(Bundle b) {
        // The flag comes back as the string "true"; anything else, including no value, counts as
        // invalid.
        if ("true".equals(b.getString(getString(R.string.cartValid)))) {
            Intent intent = new Intent(this, OrderConfirmationActivity.class);
            intent.putExtra(getString(R.string.add), pickedAddress);
            // FORWARD_RESULT makes the confirmation screen's result go to this screen's caller, so
            // finishing here does not end the cart's wait.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
        } else {
            Intent result = new Intent();
            result.putExtra(getString(R.string.cartValid), "false");
            // The failed items come from the reply's list key and are passed on under
            // validate_list.
            result.putExtra(getString(R.string.validate_list), (ArrayList<CartItem>) b.getSerializable(getString(R.string.list)));
            result.putExtra(getString(R.string.add), pickedAddress);
            setResult(RESULT_OK, result);
        }
        // Finishes on both branches, so the cart gets control back either straight away or after
        // the confirmation.
        finish();
    }

    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            Bundle b = msg.getData();
            // A failed request only shows a message and keeps the current list and picked address.
            if (!b.getBoolean("REQUEST_STATUS")) {
                showMessage(b.getString(getString(R.string.message), getString(R.string.error_msg)));
            } else if (msg.what == 31) {
                handleValidation(b);
            } else {
                showAddresses((ArrayList<Address>) b.getSerializable(getString(R.string.list)));
            }
        }
    }
}
