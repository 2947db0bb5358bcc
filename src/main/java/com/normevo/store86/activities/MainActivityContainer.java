package com.normevo.store86.activities;

import android.support.v4.app.Fragment;

import com.normevo.store86.interfaces.CartHost;

/**
 * Hosts one feature screen. Only the members other screens use for now;
 * the features come in a later issue.
 */
public class MainActivityContainer extends ActivityRequestSender implements CartHost {

    // The fragment that registered itself with this host.
    private Fragment registeredFragment;

    public void registerFragment(Fragment fragment) {
        registeredFragment = fragment;
    }

    @Override
    public void onLoginStatusChanged() {
    }

    @Override
    public void refreshCartCount() {
    }

    @Override
    public void changeTab(String tab, String action) {
    }
}
