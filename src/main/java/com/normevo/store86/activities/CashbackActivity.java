/*
 * Shows the cashback balance from the backend's cashback path.
 */
package com.normevo.store86.activities;

import com.normevo.store86.R;

import org.json.JSONObject;

import plobalapps.android.baselib.helper.Utility;

/**
 * The customer's cashback balance, as the store's backend reports it.
 */
public class CashbackActivity extends AccountPageActivity {

    @Override
    protected int titleId() {
        return R.string.title_cashback;
    }

    @Override
    protected String path() {
        return "cashback";
    }

    @Override
    protected String text(JSONObject json) throws Exception {
        // The currency string is prefixed to the formatted balance; a missing key throws and ends
        // the reply handling.
        String balance = json.getString("currency") + Utility.getInstance(this).formatAmount(json.getString("balance"));
        return getString(R.string.cashback_balance, balance);
    }
}
