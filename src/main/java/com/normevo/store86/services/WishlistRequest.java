/*
 * Keeps the user's wishlist in step with the server, either toggling one product or syncing the
 * whole stored list, chosen by whether "TAG" equals the list resource string. Both calls are
 * answered with the full wishlist, and onResponse rebuilds DataManager's stored list from it.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;

import com.normevo.store86.R;

import org.json.JSONObject;

import java.util.ArrayList;

import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.utils.DataManager;

/**
 * 10: "TAG" add toggles the product sent under wish_list; "TAG" list sends the stored wishlist
 * (wish_list) to the server. The stored list is updated in place, since screens keep it.
 */
public class WishlistRequest extends ServiceRequest {

    public WishlistRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void prepareRequest() {
        if (isSync()) {
            ArrayList<WishListItem> items = (ArrayList<WishListItem>) data.getSerializable(str(R.string.wish_list));
            StringBuilder ids = new StringBuilder();
            // A missing list sends an empty id string; ids "a" and "b" become "a,b", which
            // Uri.encode writes as "a%2Cb".
            for (int i = 0; items != null && i < items.size(); i++) {
                ids.append(i > 0 ? "," : "").append(items.get(i).getProduct().getId());
            }
            send("wishlist/sync?product_ids=" + Uri.encode(ids.toString()));
        } else {
            Product product = (Product) data.getSerializable(str(R.string.wish_list));
            send("wishlist/toggle?product_id=" + Uri.encode(product.getId()));
        }
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        // A toggle reply also replaces the whole list, so afterwards it holds the server's full
        // set, not just the changed product.
        ArrayList<WishListItem> wishList = DataManager.getInstance(context).getWishList();
        wishList.clear();
        for (Product product : ModelParser.products(json.getJSONArray("products"))) {
            wishList.add(new WishListItem(product));
        }
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", true);
        reply(b);
    }

    // Every reply to a sync, failed or not, carries "wishlistUpdated".
    @Override
    protected void reply(Bundle b) {
        if (isSync()) {
            b.putBoolean("wishlistUpdated", true);
        }
        super.reply(b);
    }

    /**
     * Any other TAG, or none at all, is treated as a toggle.
     */
    private boolean isSync() {
        return str(R.string.list).equals(data.getString("TAG"));
    }
}
