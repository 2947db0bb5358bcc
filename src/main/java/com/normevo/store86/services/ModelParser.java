/*
 * Static helpers turn backend JSON into the baselib models. Each list helper loops an array
 * through its single-item parser and gives an empty list for a null array. Missing fields take the
 * optX defaults: empty text, false for flags and 0 for numbers, except where a parser passes its
 * own default. Products own options and variants, variants reuse the image parser, and categories
 * recurse through their children. Cart items parse a full product and then locate their variant in
 * it.
 */
package com.normevo.store86.services;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import plobalapps.android.baselib.model.Address;
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.FilterOption;
import plobalapps.android.baselib.model.PriceDetail;
import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.ProductImage;
import plobalapps.android.baselib.model.ProductOption;
import plobalapps.android.baselib.model.SortOption;
import plobalapps.android.baselib.model.Variant;

/**
 * Reads the backend's JSON into the app's models.
 */
public class ModelParser {

    /**
     * Builds a product with its images, options and variants; "complete" defaults to true when
     * absent, so only an explicit false marks a partial product.
     */
    public static Product product(JSONObject json) {
        Product product = new Product();
        product.setId(json.optString("id"));
        product.setTitle(json.optString("title"));
        product.setProductUrl(json.optString("url"));
        product.setDescription(json.optString("description"));
        product.setSoldBy(json.optString("sold_by"));
        product.setSizeChart(json.optString("size_chart"));
        product.setEnquiryProduct(json.optBoolean("enquiry"));
        product.setOutOfStock(json.optBoolean("out_of_stock"));
        product.setComplete(json.optBoolean("complete", true));
        product.setImages(images(json.optJSONArray("images")));
        ArrayList<ProductOption> options = new ArrayList<ProductOption>();
        JSONArray array = json.optJSONArray("options");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            ProductOption option = new ProductOption();
            option.setName(item.optString("name"));
            // Positions are 1-based in array order, and each option is tied to the product id set
            // above, so the id must be read first.
            option.setPosition(i + 1);
            option.setProductId(product.getId());
            option.setValues(strings(item.optJSONArray("values")));
            options.add(option);
        }
        product.setOptions(options);
        ArrayList<Variant> variants = new ArrayList<Variant>();
        array = json.optJSONArray("variants");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Variants receive the product id from here, since their own parser is given no
            // product object.
            variants.add(variant(array.optJSONObject(i), product.getId()));
        }
        product.setVariants(variants);
        return product;
    }

    /**
     * Products are parsed one by one in array order; a null array yields an empty list rather than
     * null, so callers can store the result directly.
     */
    public static ArrayList<Product> products(JSONArray array) {
        ArrayList<Product> products = new ArrayList<Product>();
        for (int i = 0; array != null && i < array.length(); i++) {
            products.add(product(array.optJSONObject(i)));
        }
        return products;
    }

    /**
     * Prices and the discount are narrowed to float while the shipping charge stays a double; all
     * default to 0 when absent.
     */
    private static Variant variant(JSONObject json, String productId) {
        Variant variant = new Variant();
        variant.setId(json.optString("id"));
        variant.setSku(json.optString("sku"));
        variant.setPrice((float) json.optDouble("price", 0));
        variant.setComparePrice((float) json.optDouble("compare_price", 0));
        variant.setDiscountPercent((float) json.optDouble("discount_percent", 0));
        variant.setShippingRequired(json.optBoolean("shipping_required"));
        variant.setShippingCharge(json.optDouble("shipping_charge", 0));
        variant.setInventoryTracked(json.optBoolean("inventory_tracked"));
        variant.setInventoryQuantity(json.optInt("inventory_quantity"));
        variant.setImages(images(json.optJSONArray("images")));
        // In a variant an option's name is its value ("M").
        ArrayList<ProductOption> options = new ArrayList<ProductOption>();
        JSONArray array = json.optJSONArray("options");
        for (int i = 0; array != null && i < array.length(); i++) {
            ProductOption option = new ProductOption();
            // Each entry is read as text, e.g. ["M","Red"] gives M at position 1 and Red at
            // position 2.
            option.setName(array.optString(i));
            option.setPosition(i + 1);
            option.setProductId(productId);
            options.add(option);
        }
        variant.setOptions(options);
        return variant;
    }

    private static ArrayList<ProductImage> images(JSONArray array) {
        ArrayList<ProductImage> images = new ArrayList<ProductImage>();
        for (int i = 0; array != null && i < array.length(); i++) {
            images.add(image(array.optJSONObject(i)));
        }
        return images;
    }

    private static ProductImage image(JSONObject json) {
        ProductImage image = new ProductImage();
        image.setUrl(json.optString("url"));
        // An image with no position counts as the first.
        image.setPosition(json.optInt("position", 1));
        return image;
    }

    /**
     * Entries are read with optString, so numbers in the array come back as their text form.
     */
    private static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> strings = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            strings.add(array.optString(i));
        }
        return strings;
    }

    /**
     * Type defaults to category, and the url defaults to the four-letter text null, not a Java
     * null.
     */
    public static CategoryModel category(JSONObject json) {
        CategoryModel category = new CategoryModel();
        category.setId(json.optString("id"));
        category.setParentId(json.optString("parent_id"));
        category.setTitle(json.optString("title"));
        category.setType(json.optString("type", "category"));
        category.setUrl(json.optString("url", "null"));
        category.setSortOrder(json.optString("sort_order"));
        // Children are set only when the key is present, so a leaf keeps the model's own default;
        // nested children parse recursively through categories.
        if (json.has("children")) {
            category.setChildren(categories(json.optJSONArray("children")));
        }
        return category;
    }

    public static ArrayList<CategoryModel> categories(JSONArray array) {
        ArrayList<CategoryModel> categories = new ArrayList<CategoryModel>();
        for (int i = 0; array != null && i < array.length(); i++) {
            categories.add(category(array.optJSONObject(i)));
        }
        return categories;
    }

    public static BannerModel banner(JSONObject json) {
        BannerModel banner = new BannerModel();
        banner.setId(json.optString("id"));
        banner.setTitle(json.optString("title"));
        banner.setType(json.optString("type"));
        // Same text default as a category's url.
        banner.setUrl(json.optString("url", "null"));
        // Image and category are optional and stay unset unless the field holds a JSON object.
        if (json.optJSONObject("image") != null) {
            banner.setImage(image(json.optJSONObject("image")));
        }
        if (json.optJSONObject("category") != null) {
            banner.setCategoryModel(category(json.optJSONObject("category")));
        }
        return banner;
    }

    /**
     * Parses the embedded product in full, then finds where the chosen variant sits among its
     * variants.
     */
    public static CartItem cartItem(JSONObject json) {
        CartItem item = new CartItem();
        item.setLocalId(json.optString("id"));
        item.setProduct(product(json.optJSONObject("product")));
        item.setVariantId(json.optString("variant_id"));
        item.setQuantity(json.optInt("quantity"));
        item.setOutOfStock(json.optBoolean("out_of_stock"));
        ArrayList<Variant> variants = item.getProduct().getVariants();
        // Records the index whose id equals variant_id: variants A, B, C with variant_id B gives
        // 1. With no match this code leaves the position unset, and with duplicate ids the last
        // one wins.
        for (int i = 0; i < variants.size(); i++) {
            if (variants.get(i).getId().equals(item.getVariantId())) {
                item.setVariantPosition(i);
            }
        }
        // Validation messages are attached to the product, and only when the key is present.
        if (json.has("validation_messages")) {
            item.getProduct().setValidationMessages(strings(json.optJSONArray("validation_messages")));
        }
        return item;
    }

    public static ArrayList<CartItem> cartItems(JSONArray array) {
        ArrayList<CartItem> items = new ArrayList<CartItem>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(cartItem(array.optJSONObject(i)));
        }
        return items;
    }

    private static SortOption sortOption(JSONObject json) {
        SortOption option = new SortOption();
        option.setLabel(json.optString("label"));
        option.setKey(json.optString("key"));
        option.setOrderField(json.optString("order_field"));
        option.setOrderDirection(json.optString("order_direction"));
        return option;
    }

    /**
     * Each sort option copies label, key, order field and order direction as text, empty when
     * absent.
     */
    public static ArrayList<SortOption> sortOptions(JSONArray array) {
        ArrayList<SortOption> list = new ArrayList<SortOption>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(sortOption(array.optJSONObject(i)));
        }
        return list;
    }

    private static FilterOption filterOption(JSONObject json) {
        FilterOption option = new FilterOption();
        option.setName(json.optString("name"));
        // Values are added to the lists the option already holds rather than replacing them.
        option.getValues().addAll(strings(json.optJSONArray("values")));
        option.getSelected().addAll(strings(json.optJSONArray("selected")));
        return option;
    }

    public static ArrayList<FilterOption> filterOptions(JSONArray array) {
        ArrayList<FilterOption> list = new ArrayList<FilterOption>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(filterOption(array.optJSONObject(i)));
        }
        return list;
    }

    public static PriceDetail priceDetail(JSONObject json) {
        PriceDetail detail = new PriceDetail();
        detail.setName(json.optString("name"));
        detail.setValue((float) json.optDouble("value", 0));
        // An absent "addition" counts as an addition; the value defaults to 0.
        detail.setAddition(json.optBoolean("addition", true));
        return detail;
    }

    private static Address address(JSONObject json) {
        Address address = new Address();
        address.setId(json.optString("id"));
        address.setName(json.optString("name"));
        address.setLine1(json.optString("line1"));
        address.setCity(json.optString("city"));
        address.setZip(json.optString("zip"));
        address.setPhone(json.optString("phone"));
        return address;
    }

    public static ArrayList<Address> addresses(JSONArray array) {
        ArrayList<Address> list = new ArrayList<Address>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(address(array.optJSONObject(i)));
        }
        return list;
    }
}
