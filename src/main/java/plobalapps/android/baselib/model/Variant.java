/*
 * Serializable record of one variant: its prices, shipping, stock, cart flag, per-option values
 * and images. Every field is independent and nothing is computed from another, so a caller that
 * changes price must also set the compare price and discount itself.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One purchasable variant of a product (a price row).
 */
public class Variant implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private float price;
    private float comparePrice;
    /**
     * Stored as given; this class never works it out from price and comparePrice.
     */
    private float discountPercent;
    private boolean shippingRequired;
    /**
     * Held as a double while the prices are floats, so sums that mix them widen to double.
     */
    private double shippingCharge;
    // the variant's value for each of the product's options, in option order
    private ArrayList<ProductOption> options = new ArrayList<ProductOption>();
    /**
     * Starts empty like options, so a new variant returns an empty list rather than null.
     */
    private ArrayList<ProductImage> images = new ArrayList<ProductImage>();
    private boolean inventoryTracked;
    // -1 means unlimited (platform "zepo")
    private int inventoryQuantity;
    /**
     * Only a stored flag; this class does not consult any cart to keep it accurate.
     */
    private boolean inCart;
    private String sku;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getComparePrice() {
        return comparePrice;
    }

    public void setComparePrice(float comparePrice) {
        this.comparePrice = comparePrice;
    }

    public float getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(float discountPercent) {
        this.discountPercent = discountPercent;
    }

    public boolean isShippingRequired() {
        return shippingRequired;
    }

    public void setShippingRequired(boolean shippingRequired) {
        this.shippingRequired = shippingRequired;
    }

    public double getShippingCharge() {
        return shippingCharge;
    }

    public void setShippingCharge(double shippingCharge) {
        this.shippingCharge = shippingCharge;
    }

    public ArrayList<ProductOption> getOptions() {
        return options;
    }

    /**
     * Keeps the caller's list itself rather than a copy, and setImages does the same.
     */
    public void setOptions(ArrayList<ProductOption> options) {
        this.options = options;
    }

    public ArrayList<ProductImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<ProductImage> images) {
        this.images = images;
    }

    public boolean isInventoryTracked() {
        return inventoryTracked;
    }

    public void setInventoryTracked(boolean inventoryTracked) {
        this.inventoryTracked = inventoryTracked;
    }

    public int getInventoryQuantity() {
        return inventoryQuantity;
    }

    public void setInventoryQuantity(int inventoryQuantity) {
        this.inventoryQuantity = inventoryQuantity;
    }

    public boolean isInCart() {
        return inCart;
    }

    public void setInCart(boolean inCart) {
        this.inCart = inCart;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }
}
