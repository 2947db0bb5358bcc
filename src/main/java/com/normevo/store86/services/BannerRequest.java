/*
 * Fetches banners of one type from "banners?type=" and parses each entry with ModelParser. For the
 * home slider (2) and the collection rows (3) it replaces the lists DataManager holds and replies
 * with the status only. For the category banner (19) it replies with the first banner, and stores
 * nothing.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import com.normevo.store86.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.utils.DataManager;

/**
 * Banners: 2 the home slider, 3 the home collection rows (both kept in DataManager),
 * 19 the categories page header banner (sent in the reply).
 */
public class BannerRequest extends ServiceRequest {

    public BannerRequest(Messenger replyTo, Context context, int what, Bundle data) {
        super(replyTo, context, what, data);
    }

    @Override
    public void prepareRequest() {
        // Every code other than 2 and 3 asks for the "category" type, which covers 19.
        String type = what == 2 ? "slider" : what == 3 ? "collection" : "category";
        send("banners?type=" + type);
    }

    @Override
    protected void onResponse(JSONObject json) throws Exception {
        // A body without a "banners" array throws here, before any stored list has been touched.
        JSONArray array = json.getJSONArray("banners");
        ArrayList<BannerModel> banners = new ArrayList<BannerModel>();
        for (int i = 0; i < array.length(); i++) {
            banners.add(ModelParser.banner(array.getJSONObject(i)));
        }
        Bundle b = new Bundle();
        b.putBoolean("REQUEST_STATUS", true);
        if (what == 2) {
            // Clearing and refilling keeps the same list object, so screens holding a reference to
            // it see the new banners.
            DataManager.getSliderBanners().clear();
            DataManager.getSliderBanners().addAll(banners);
        } else if (what == 3) {
            DataManager.getInstance(context).getCollections().clear();
            DataManager.getInstance(context).getCollections().addAll(banners);
        } else if (banners.size() > 0) {
            b.putSerializable(str(R.string.get_banners), banners.get(0));
        }
        reply(b);
    }
}
