package com.normevo.store86.interfaces;

/**
 * Callbacks a host activity gives the cart, profile and more tabs.
 */
public interface CartHost {

    // The user logged in or out.
    void onLoginStatusChanged();

    // The cart changed; update the badge.
    void refreshCartCount();

    // Switch to the tab named tab; action says what the tab should show.
    void changeTab(String tab, String action);
}
