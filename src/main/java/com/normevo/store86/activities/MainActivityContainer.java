/*
 * Builds one fragment from the intent's feature_details JSON, gives it a copy of all the intent
 * extras as arguments and adds it once. On recreation the fragment manager restores the fragment,
 * so onCreate stops after the layout. A fragment may register itself to receive activity results,
 * and the CartHost calls do nothing here.
 */
package com.normevo.store86.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.normevo.store86.R;
import com.normevo.store86.cart.MorePageFragment;
import com.normevo.store86.cart.PaymentWebFragment;
import com.normevo.store86.cart.ProfilePageFragment;
import com.normevo.store86.cart.ShoppingCartFragment;
import com.normevo.store86.interfaces.CartHost;

import org.json.JSONObject;

/**
 * Hosts one feature screen, chosen by the "container_id" of its "feature_details" extra:
 * "1" checkout, "2" cart, "3" a More page, "4" a web page, "5" favourites.
 */
public class MainActivityContainer extends ActivityRequestSender implements CartHost {

    // The fragment that registered itself with this host.
    private Fragment registeredFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_container);
        if (savedInstanceState != null) {
            return;
        }
        // A copy, so adding page_position does not change the intent's own extras.
        Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        Fragment fragment;
        try {
            // Missing details parse as {}, which has no container_id and so falls to the web
            // fragment; only text that is not JSON reaches the catch and closes the screen.
            // Example: {"container_id":"3","feature_name":"About"} sets the title About and shows
            // MorePageFragment.
            JSONObject details = new JSONObject(args.getString("feature_details", "{}"));
            setTitle(details.optString("feature_name"));
            switch (details.optString("container_id")) {
                case "2":
                    fragment = new ShoppingCartFragment();
                    break;
                case "3":
                    fragment = new MorePageFragment();
                    break;
                case "5":
                    fragment = new ProfilePageFragment();
                    break;
                default:
                    // "1" checkout and "4" web pages load the feature's url
                    fragment = new PaymentWebFragment();
                    break;
            }
        } catch (Exception e) {
            finish();
            return;
        }
        if (!args.containsKey("page_position")) {
            // 0 when the caller gave no page_position.
            args.putInt("page_position", 0);
        }
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    // A feature screen has no product menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void registerFragment(Fragment fragment) {
        // Only one fragment is kept; a later call replaces the earlier one.
        registeredFragment = fragment;
    }

    // Results of screens started through this activity (login: 303) go to the registered fragment.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is forwarded, not only 303.
        if (registeredFragment != null) {
            registeredFragment.onActivityResult(requestCode, resultCode, data);
        }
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
