/*
 * Plain Serializable product record handed between screens and to the service requests, which send
 * its id to the server. Its list fields start empty so a fresh product can be read without null
 * checks, though the setters may replace them, and validationMessages starts null.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A store product. Screens pass it between each other as the "TAG" extra, so it and
 * everything it holds are Serializable.
 */
public class Product implements Serializable {

    /**
     * A fixed serialVersionUID keeps products passed as extras readable after compatible changes
     * to these fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The id is what the wishlist toggle sends and what the wishlist sync joins with commas.
     */
    private String id;
    private String title;
    private ArrayList<ProductImage> images = new ArrayList<ProductImage>();
    /**
     * VariantHelper scans this list by variant id, and CartItem keeps a position into it, so
     * reordering the list changes which variant a cart line points at.
     */
    private ArrayList<Variant> variants = new ArrayList<Variant>();
    private ArrayList<ProductOption> options = new ArrayList<ProductOption>();
    private boolean outOfStock;
    private String productUrl;
    // false while only the summary (id, title, ...) is known; the details screen then fetches the rest
    private boolean complete;
    private String sizeChart;
    private String soldBy;
    private String description;
    private boolean enquiryProduct;
    /**
     * Unlike the lists above this starts null, so readers must check it before use.
     */
    private ArrayList<String> validationMessages;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<ProductImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<ProductImage> images) {
        // The list is stored as given, not copied, so later changes by the caller show here.
        this.images = images;
    }

    public ArrayList<Variant> getVariants() {
        return variants;
    }

    public void setVariants(ArrayList<Variant> variants) {
        // A null list is accepted; VariantHelper then treats every variant id as absent.
        this.variants = variants;
    }

    public ArrayList<ProductOption> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<ProductOption> options) {
        this.options = options;
    }

    public boolean isOutOfStock() {
        return outOfStock;
    }

    public void setOutOfStock(boolean outOfStock) {
        this.outOfStock = outOfStock;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public String getSizeChart() {
        return sizeChart;
    }

    public void setSizeChart(String sizeChart) {
        this.sizeChart = sizeChart;
    }

    public String getSoldBy() {
        return soldBy;
    }

    public void setSoldBy(String soldBy) {
        this.soldBy = soldBy;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnquiryProduct() {
        return enquiryProduct;
    }

    public void setEnquiryProduct(boolean enquiryProduct) {
        this.enquiryProduct = enquiryProduct;
    }

    public ArrayList<String> getValidationMessages() {
        return validationMessages;
    }

    public void setValidationMessages(ArrayList<String> validationMessages) {
        this.validationMessages = validationMessages;
    }
}
