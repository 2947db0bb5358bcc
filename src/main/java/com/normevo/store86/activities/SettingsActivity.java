/*
 * Shows two read-only values in the account page layout: the backend base URL that WelcomeActivity
 * saves at launch, and the id DeviceInfo gives for this device.
 */
package com.normevo.store86.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.normevo.store86.R;

import plobalapps.android.baselib.utils.DeviceInfo;

/**
 * The settings the app keeps: the backend it talks to and the id it sends as this device.
 */
public class SettingsActivity extends ActivityRequestSender {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_page);
        setTitle(R.string.title_settings);
        // An empty string shows if nothing has been saved under "base_url" yet.
        String baseUrl = getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE).getString("base_url", "");
        ((TextView) findViewById(R.id.account_page_textview)).setText(
                getString(R.string.settings_rows, baseUrl, DeviceInfo.getInstance(this).getMacId()));
    }

    // A screen of its own has no product menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
