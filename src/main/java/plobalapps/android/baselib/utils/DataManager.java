/*
 * Process-wide in-memory store for banners, collections, categories, wishlist, cart and checkout
 * state, reached through getInstance. The list getters hand out the live lists, so screens that
 * keep a reference see later fills in place. setCartItems and setValidationList swap the reference
 * instead, which leaves earlier holders with stale lists. Two fields are static and live outside
 * the instance, so dropping the instance does not clear them; the test support clears them by
 * hand.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;

import java.util.ArrayList;

import plobalapps.android.baselib.model.Address;
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.WishListItem;

/**
 * The one local store of the app. The service fills it before it replies; the screens
 * re-read it when the reply arrives.
 */
public class DataManager {

    private static DataManager instance;

    // filled by request 2; static because the home screen reads it without an instance
    private static final ArrayList<BannerModel> sliderBanners = new ArrayList<BannerModel>();
    /**
     * Static like the slider banners, so it outlives any instance and is cleared only by
     * setSelectedAddress(null).
     */
    private static Address selectedAddress;

    // filled by request 3
    private final ArrayList<BannerModel> collections = new ArrayList<BannerModel>();
    // one live list, filled by requests 4, 39 and 40; screens keep the reference
    private final ArrayList<CategoryModel> categories = new ArrayList<CategoryModel>();
    /**
     * Has no setter, so this list object lasts as long as the instance.
     */
    private ArrayList<WishListItem> wishList = new ArrayList<WishListItem>();
    private ArrayList<CartItem> cartItems = new ArrayList<CartItem>();
    /**
     * Null until setValidationList is called, unlike the other lists.
     */
    private ArrayList<CartItem> validationList;
    // the payment page of the order confirmed last, until it is paid or the cart changes
    private String checkoutUrl;
    /**
     * A bare flag that this class never sets itself; it only stores what callers set.
     */
    private boolean updated;
    private boolean collectionPagination;
    private boolean collectionsLoaded;
    private boolean pagesLoaded;
    // the last page asked for by 39 (custom collections) and by 40 (smart collections)
    private int collectionsPage;
    private int pagesPage;

    private DataManager() {
    }

    /**
     * The first call creates the store; the context plays no part in it.
     */
    public static synchronized DataManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Returns the final live list itself; callers fill and clear it in place.
     */
    public ArrayList<BannerModel> getCollections() {
        return collections;
    }

    public static ArrayList<BannerModel> getSliderBanners() {
        return sliderBanners;
    }

    public ArrayList<WishListItem> getWishList() {
        return wishList;
    }

    /**
     * Returns the position of the product in the wishlist, matched by product id, or -1.
     */
    public int getWishlistIndex(Product product) {
        // A null product, a null id or a null list each give -1 rather than throwing.
        if (product == null || product.getId() == null || wishList == null) {
            return -1;
        }
        // Linear scan where the first match wins: with ids ["7", "9", "7"] and a product of id
        // "7", the result is 0.
        for (int i = 0; i < wishList.size(); i++) {
            Product wished = wishList.get(i).getProduct();
            // Entries with a null product are skipped instead of compared.
            if (wished != null && product.getId().equals(wished.getId())) {
                return i;
            }
        }
        return -1;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public ArrayList<CartItem> getCartItems() {
        return cartItems;
    }

    /**
     * Replaces the reference; lists already handed out by getCartItems no longer belong to the
     * store.
     */
    public void setCartItems(ArrayList<CartItem> cartItems) {
        this.cartItems = cartItems;
    }

    public ArrayList<CartItem> getValidationList() {
        return validationList;
    }

    public void setValidationList(ArrayList<CartItem> validationList) {
        this.validationList = validationList;
    }

    public String getCheckoutUrl() {
        return checkoutUrl;
    }

    public void setCheckoutUrl(String checkoutUrl) {
        this.checkoutUrl = checkoutUrl;
    }

    public static Address getSelectedAddress() {
        return selectedAddress;
    }

    public static void setSelectedAddress(Address address) {
        selectedAddress = address;
    }

    public ArrayList<CategoryModel> getCategories() {
        return categories;
    }

    public boolean hasCollectionPagination() {
        return collectionPagination;
    }

    public void setCollectionPagination(boolean collectionPagination) {
        this.collectionPagination = collectionPagination;
    }

    public boolean allCollectionsLoaded() {
        return collectionsLoaded;
    }

    public void setAllCollectionsLoaded(boolean collectionsLoaded) {
        this.collectionsLoaded = collectionsLoaded;
    }

    public boolean allPagesLoaded() {
        return pagesLoaded;
    }

    public void setAllPagesLoaded(boolean pagesLoaded) {
        this.pagesLoaded = pagesLoaded;
    }

    public int getCollectionsPage() {
        return collectionsPage;
    }

    public void setCollectionsPage(int collectionsPage) {
        this.collectionsPage = collectionsPage;
    }

    public int getPagesPage() {
        return pagesPage;
    }

    public void setPagesPage(int pagesPage) {
        this.pagesPage = pagesPage;
    }
}
