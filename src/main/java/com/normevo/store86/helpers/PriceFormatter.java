/*
 * Holds one process-wide instance built on the application context. It formats prices with the
 * currency symbol resource and Utility, makes incomplete Product stubs from banners and
 * categories, and builds the app_details JSON for web features from AppGlobals.appConfig. It also
 * routes each request code that reaches the service to the ServiceRequest subclass that handles
 * it. Each request gets a copy of the message data and the message's replyTo, and prepareRequest()
 * starts it.
 */
package com.normevo.store86.helpers;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.normevo.store86.R;
import com.normevo.store86.services.AnalyticsRequest;
import com.normevo.store86.services.BannerRequest;
import com.normevo.store86.services.CartRequest;
import com.normevo.store86.services.CategoryRequest;
import com.normevo.store86.services.ConfigRequest;
import com.normevo.store86.services.CouponRequest;
import com.normevo.store86.services.EnquiryRequest;
import com.normevo.store86.services.HomeProductsRequest;
import com.normevo.store86.services.InitRequest;
import com.normevo.store86.services.LogoutRequest;
import com.normevo.store86.services.MenuRequest;
import com.normevo.store86.services.ProductListRequest;
import com.normevo.store86.services.ProductRequest;
import com.normevo.store86.services.SearchRequest;
import com.normevo.store86.services.ValueRequest;
import com.normevo.store86.services.WishlistRequest;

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

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PriceFormatter instance;

    private final Context context;

    private PriceFormatter(Context context) {
        // Only the application context is stored, so the singleton never holds on to the activity
        // that created it.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized so that two first calls cannot build two instances; the context of later calls
     * is ignored.
     */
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
        // The symbol is always placed before whatever formatAmount returns; no space is added
        // between them.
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
        // The incomplete flag tells the details screen it still has to load the product.
        product.setComplete(false);
        return product;
    }

    /**
     * The "app_details" value sent to web-view features.
     */
    public JSONObject getAppDetails() {
        JSONObject details = new JSONObject();
        try {
            // The app id is empty until InitRequest's reply has been applied, so early callers get
            // the id from the string resource instead.
            String appId = AppGlobals.appConfig.getAppId();
            if (TextUtils.isEmpty(appId)) {
                appId = context.getString(R.string.app_id);
            }
            details.put("app_id", appId);
            // JSONObject.put with a null value removes the key, so a null platform or user id is
            // left out instead of stored as null.
            details.put("platform", AppGlobals.appConfig.getPlatform());
            details.put("user_id", AppGlobals.appConfig.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return details;
    }

    /**
     * Routes a request that reached ShopifyService; false means the code was not handled.
     * The message is recycled after this returns, so its parts are copied first.
     */
    public boolean dispatch(Message msg) {
        int what = msg.what;
        // The Bundle is copied and replyTo is read before the switch, because the request keeps
        // both after this method returns.
        Bundle data = msg.getData() != null ? new Bundle(msg.getData()) : new Bundle();
        Messenger replyTo = msg.replyTo;
        switch (what) {
            case 1:
            case 41:
                // A missing "app_id" or "api_key" in the data puts null, which leaves that key out
                // of the JSON settings.
                JSONObject settings = new JSONObject();
                try {
                    settings.put("app_id", data.getString("app_id"));
                    settings.put("api_key", data.getString("api_key"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (what == 1) {
                    // "token" is passed through as is and may be null when the sender did not set
                    // it.
                    new InitRequest(replyTo, context, settings, data.getString("token")).prepareRequest();
                } else {
                    new AnalyticsRequest(replyTo, context, settings, data.getString("token")).prepareRequest();
                }
                return true;
            case 2:
            case 3:
            case 19:
                // BannerRequest picks slider, collection or category banners from the code.
                new BannerRequest(replyTo, context, what, data).prepareRequest();
                return true;
            case 18:
                new HomeProductsRequest(replyTo, context, what, data).prepareRequest();
                return true;
            case 29:
            case 34:
            case 32:
            case 15:
                // ConfigRequest handles codes 29, 34, 32 and 15.
                new ConfigRequest(replyTo, context, what, data).prepareRequest();
                return true;
            case 11:
            case 38:
                new MenuRequest(replyTo, context, what, data).prepareRequest();
                return true;
            case 4:
            case 39:
            case 40:
                new CategoryRequest(replyTo, context, what, data).prepareRequest();
                return true;
            case 10:
                new WishlistRequest(replyTo, context, what, data).prepareRequest();
                return true;
            case 5:
            case 12:
                new ProductListRequest(replyTo, context, what, data).prepareRequest();
                return true;
            case 6:
            case 42:
                new ProductRequest(replyTo, context, what, data).prepareRequest();
                return true;
            case 7:
                new SearchRequest(replyTo, context, what, data).prepareRequest();
                return true;
            case 43:
                new EnquiryRequest(replyTo, context, what, data).prepareRequest();
                return true;
            case 9:
            case 27:
            case 30:
            case 31:
                // CartRequest uses the code and the bundle's "TAG" to choose the cart operation.
                new CartRequest(replyTo, context, what, data).prepareRequest();
                return true;
            case 35:
                new CouponRequest(replyTo, context, what, data).prepareRequest();
                return true;
            case 8:
            case 16:
                // The order confirmation screen's create order request (16) is handled here.
                new ValueRequest(replyTo, context, what, data).prepareRequest();
                return true;
            case 23:
            case 24:
                new LogoutRequest(replyTo, context, what, data).prepareRequest();
                return true;
            default:
                // The caller decides what to do with an unknown code; no request is made and
                // nothing is replied.
                return false;
        }
    }
}
