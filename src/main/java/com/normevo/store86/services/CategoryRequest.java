/*
 * Keeps DataManager's category list and its paging state. Code 4 reloads the tree and resets both
 * page counters and end flags. Codes 39 and 40 advance their own counter before sending, and step
 * it back if the request fails. Each success adds the parsed entries to the shared list, sends the
 * app-local "category_broadcast" with a type and an entry count, then replies.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;

import com.normevo.store86.R;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.ArrayList;

import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.utils.DataManager;

/**
 * The categories list the screens keep: 4 loads the category tree, 39 appends the next page of
 * custom collections, 40 the next page of smart collections. Each then broadcasts
 * "category_broadcast" and replies.
 */
public class CategoryRequest extends ServiceRequest {

    public CategoryRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
    }

    // The page number moves when the request goes out, so that two requests in a row ask for
    // two pages; 4 starts both again.
    @Override
    public void prepareRequest() {
        // Code 4 leaves the counters unchanged when it goes out; they are reset only when its
        // reply arrives.
        DataManager store = DataManager.getInstance(context);
        if (what == 4) {
            send("categories");
        } else if (what == 39) {
            // Starting from 0 after a reset, the first 39 request asks for page=1.
            store.setCollectionsPage(store.getCollectionsPage() + 1);
            send("collections?page=" + store.getCollectionsPage());
        } else {
            store.setPagesPage(store.getPagesPage() + 1);
            send("pages?page=" + store.getPagesPage());
        }
    }

    // A failed page is asked for again next time.
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // Code 4 has no counter to step back; the failure reply itself comes from ServiceRequest.
        DataManager store = DataManager.getInstance(context);
        if (what == 39) {
            store.setCollectionsPage(store.getCollectionsPage() - 1);
        } else if (what == 40) {
            store.setPagesPage(store.getPagesPage() - 1);
        }
        super.onFailure(statusCode, headers, responseBody, error);
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        DataManager store = DataManager.getInstance(context);
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", true);
        String type;
        int size;
        if (what == 4) {
            ArrayList<CategoryModel> categories = ModelParser.categories(json.getJSONArray("categories"));
            // Clearing and refilling keeps the same list object that CategoryAdapter and other
            // holders share.
            store.getCategories().clear();
            store.getCategories().addAll(categories);
            store.setCollectionPagination(json.optBoolean("pagination"));
            store.setAllCollectionsLoaded(false);
            store.setAllPagesLoaded(false);
            // Both counters go back to 0, so the next 39 or 40 asks for page 1 of its kind.
            store.setCollectionsPage(0);
            store.setPagesPage(0);
            type = str(R.string.category);
            size = categories.size();
        } else {
            ArrayList<CategoryModel> collections = ModelParser.categories(json.getJSONArray("collections"));
            // Pages are appended after whatever the list already holds, so the 39 and 40 pages
            // follow the tree in the shared list.
            store.getCategories().addAll(collections);
            if (what == 39) {
                // When "end" is absent the flag is false, so more pages are still treated as
                // available.
                store.setAllCollectionsLoaded(json.optBoolean("end"));
                type = str(R.string.custom_collection);
            } else {
                store.setAllPagesLoaded(json.optBoolean("end"));
                type = str(R.string.smart_collection);
            }
            size = collections.size();
            // Only the paging replies carry "collection_size"; the reply to 4 does not.
            b.putInt("collection_size", size);
        }
        Intent broadcast = new Intent("category_broadcast");
        // Setting the package limits delivery of the broadcast to receivers in this app.
        broadcast.setPackage(context.getPackageName());
        broadcast.putExtra("type", type);
        broadcast.putExtra("size", size);
        context.sendBroadcast(broadcast);
        reply(b);
    }
}
