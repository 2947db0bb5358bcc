package com.normevo.store86.helpers;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.normevo.store86.R;

import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.helper.Utility;
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.utils.AppGlobals;

/**
 * App-wide helper: formats prices, turns banners and categories into product stubs,
 * describes the app for web features, and routes the service's requests.
 */
public class PriceFormatter {

    private static PriceFormatter instance;

    private final Context context;

    private PriceFormatter(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PriceFormatter getInstance(Context context) {
        if (instance == null) {
            instance = new PriceFormatter(context);
        }
        return instance;
    }

    /**
     * Prefixes the currency symbol to an amount given as String.valueOf(float)
     * or "%.02f"; a numeric amount is written with two decimals.
     */
    public String formatPrice(String amount) {
        // AppSettings holds no currency, so the symbol is a string resource.
        String symbol = context.getString(R.string.currency_symbol);
        return symbol + Utility.getInstance(context).formatAmount(amount);
    }

    // A stub product for the banner's target; the details screen fetches the rest.
    public Product toProduct(BannerModel banner) {
        return stub(banner.getId(), banner.getTitle());
    }

    // A stub product for the category's target; the details screen fetches the rest.
    public Product toProduct(CategoryModel category) {
        return stub(category.getId(), category.getTitle());
    }

    private Product stub(String id, String title) {
        Product product = new Product();
        product.setId(id);
        product.setTitle(title);
        product.setComplete(false);
        return product;
    }

    /**
     * The "app_details" value sent to web-view features.
     */
    public JSONObject getAppDetails() {
        JSONObject details = new JSONObject();
        try {
            String appId = AppGlobals.appConfig == null ? null : AppGlobals.appConfig.getAppId();
            if (TextUtils.isEmpty(appId)) {
                appId = context.getString(R.string.app_id);
            }
            details.put("app_id", appId);
            if (AppGlobals.appConfig != null) {
                details.put("platform", AppGlobals.appConfig.getPlatform());
                details.put("user_id", AppGlobals.appConfig.getUserId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return details;
    }

    /**
     * Routes a request that reached ShopifyService; false means the code was not handled.
     */
    public boolean dispatch(Message msg) {
        // No code is handled yet: the service's per-code work comes in a later issue.
        switch (msg.what) {
            default:
                return false;
        }
    }
}
