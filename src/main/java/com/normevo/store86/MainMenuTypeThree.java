package com.normevo.store86;

import com.normevo.store86.activities.ActivityRequestSender;
import com.normevo.store86.interfaces.CartHost;

/**
 * The tabbed home screen. Only the members other screens use for now;
 * its tabs come in a later issue.
 */
public class MainMenuTypeThree extends ActivityRequestSender implements CartHost {

    // Read and cleared by the tabs' fragments.
    public static boolean refreshOnResume;
    public static boolean refreshMenus;
    public static boolean tabChanged;
    public static String currentTabName;
    public static String selectedTab;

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
