/*
 * Hosts the shop's five main tabs in one activity and keeps one fragment per tab, tagged with the
 * tab's configured name so the fragment manager can find it again after a rotation. A tap on a tab
 * label, or on the cart action in the toolbar, goes through showTab, which detaches the visible
 * fragment, adds or reattaches the chosen one and recolours the labels. The static flags are how
 * the tab fragments learn that a tab changed or that menus need rebuilding after a login change.
 * The cart badge is only refreshed once the options menu exists, and login results meant for the
 * cart tab are forwarded to it here.
 */
package com.normevo.store86;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.normevo.store86.activities.ActivityRequestSender;
import com.normevo.store86.activities.SearchProductActivity;
import com.normevo.store86.cart.CategoriesFragment;
import com.normevo.store86.cart.HomeFragment;
import com.normevo.store86.cart.MoreFragment;
import com.normevo.store86.cart.ProfilePageFragment;
import com.normevo.store86.cart.ShoppingCartFragment;
import com.normevo.store86.interfaces.CartHost;

import java.util.ArrayList;

import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.utils.DataManager;

/**
 * The main screen: Home, Categories, Cart, Profile and More as tabs below the toolbar.
 * Leaving a tab detaches its fragment and coming back attaches it again, so a tab is
 * resumed on every visit.
 */
public class MainMenuTypeThree extends ActivityRequestSender implements CartHost {

    // Read and cleared by the tabs' fragments.
    public static boolean refreshOnResume;
    /**
     * Set when the login status changes, so the tabs know to rebuild their menus.
     */
    public static boolean refreshMenus;
    /**
     * Set on every real tab switch in showTab; nothing in this class clears it.
     */
    public static boolean tabChanged;
    /**
     * currentTabName and selectedTab always receive the same tab name, both in showTab.
     */
    public static String currentTabName;
    public static String selectedTab;

    /**
     * Label views in tab order; a view's index is the tab number used by showTab, newTab and
     * tabNames.
     */
    private static final int[] TAB_VIEWS = {R.id.main_menu_tab_home, R.id.main_menu_tab_categories,
            R.id.main_menu_tab_cart, R.id.main_menu_tab_profile, R.id.main_menu_tab_more};
    private static final int CART_TAB = 2;

    private String[] tabNames;
    /**
     * -1 means no tab yet, so the first showTab call from onCreate never hits the early return.
     */
    private int currentTab = -1;
    /**
     * Null until onCreateOptionsMenu runs; refreshCartCount does nothing while it is null.
     */
    private TextView cartBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu_type_three);
        // The names double as fragment tags and as the names changeTab matches, so their order has
        // to match TAB_VIEWS.
        tabNames = new String[]{getString(R.string.config_shop_home), getString(R.string.config_shop_categories),
                getString(R.string.config_shop_cart), getString(R.string.config_shop_profile), getString(R.string.config_shop_more)};
        for (int i = 0; i < TAB_VIEWS.length; i++) {
            final int tab = i;
            findViewById(TAB_VIEWS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        findViewById(R.id.main_menu_search_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainMenuTypeThree.this, SearchProductActivity.class));
            }
        });
        // On recreation the saved index is shown again; the fragment manager has already restored
        // the fragments, so showTab finds them by tag and reattaches them instead of creating new
        // ones.
        showTab(savedInstanceState != null ? savedInstanceState.getInt("tab") : 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // currentTab is at least 0 here because onCreate always shows a tab.
        outState.putInt("tab", currentTab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCartCount();
    }

    private void showTab(int tab) {
        // Tapping the current tab does nothing, so its fragment is not detached and reattached.
        if (tab == currentTab) {
            return;
        }
        currentTab = tab;
        currentTabName = tabNames[tab];
        selectedTab = tabNames[tab];
        tabChanged = true;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Detaches every other tab's fragment that is still attached; a detached fragment stays in
        // the manager, so returning to its tab reattaches it rather than building it again.
        for (String name : tabNames) {
            Fragment shown = manager.findFragmentByTag(name);
            if (shown != null && !shown.isDetached() && !name.equals(tabNames[tab])) {
                transaction.detach(shown);
            }
        }
        Fragment fragment = manager.findFragmentByTag(tabNames[tab]);
        if (fragment == null) {
            // First visit: the fragment is created and tagged with the tab name.
            transaction.add(R.id.main_menu_content, newTab(tab), tabNames[tab]);
        } else {
            transaction.attach(fragment);
        }
        // commitNow applies the change before returning, so a caller such as changeTab can look
        // the new fragment up by tag right away.
        transaction.commitNow();
        // Example: tab 2 colours the cart label with title_background_color and the other four
        // with tab_unselection_color.
        for (int i = 0; i < TAB_VIEWS.length; i++) {
            ((TextView) findViewById(TAB_VIEWS[i])).setTextColor(getResources().getColor(
                    i == tab ? R.color.title_background_color : R.color.tab_unselection_color));
        }
    }

    /**
     * Builds a tab's fragment by index; any index above 3 gives the More fragment.
     */
    private Fragment newTab(int tab) {
        Fragment fragment;
        switch (tab) {
            case 0:
                return new HomeFragment();
            case 1:
                return new CategoriesFragment();
            case CART_TAB:
                fragment = new ShoppingCartFragment();
                break;
            case 3:
                fragment = new ProfilePageFragment();
                break;
            default:
                fragment = new MoreFragment();
                break;
        }
        // Cart, profile and more fragments receive their own index as page_position.
        Bundle args = new Bundle();
        args.putInt("page_position", tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // super inflates menu_main, which supplies the grid/list and cart items looked up below.
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.action_product_grid_list_view).setVisible(false);
        // The click listener sits on the cart item's action view itself and opens the cart tab.
        View cartView = menu.findItem(R.id.action_cart).getActionView();
        cartBadge = (TextView) cartView.findViewById(R.id.cart_custom_menu_textView);
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(CART_TAB);
            }
        });
        // Fills the badge now that it exists; the call from onResume may have run before the menu
        // was built.
        refreshCartCount();
        return true;
    }

    // The cart tab starts login (303) through this activity.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result arrives at the activity because the request was started through it, so it is
        // handed to the cart fragment if that tab has been created.
        if (requestCode == 303) {
            Fragment cart = getSupportFragmentManager().findFragmentByTag(tabNames[CART_TAB]);
            if (cart != null) {
                cart.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onLoginStatusChanged() {
        // Raised for the tabs to pick up; the badge is redrawn from the current cart.
        refreshMenus = true;
        refreshCartCount();
    }

    @Override
    public void refreshCartCount() {
        if (cartBadge != null) {
            ArrayList<CartItem> items = DataManager.getInstance(this).getCartItems();
            // A null cart counts as empty. Example: three items show 3 through
            // product_activity_cart_count, while zero hides the badge.
            int count = items == null ? 0 : items.size();
            cartBadge.setText(String.format(getString(R.string.product_activity_cart_count), count));
            cartBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void changeTab(String tab, String action) {
        // Names match case-insensitively and every match is shown; a name matching no tab leaves
        // the current tab in place.
        for (int i = 0; i < tabNames.length; i++) {
            if (tabNames[i].equalsIgnoreCase(tab)) {
                showTab(i);
            }
        }
        // Because showTab commits synchronously, the profile fragment can be found here when the
        // tab name selected it; if the profile tab was never opened the lookup gives null and
        // nothing happens.
        if ("change_tab_to_favourite".equals(action)) {
            Fragment profile = getSupportFragmentManager().findFragmentByTag(getString(R.string.config_shop_profile));
            if (profile instanceof ProfilePageFragment) {
                ((ProfilePageFragment) profile).selectTab("Favourite");
            }
        }
    }
}
