/*
 * Serializable wrapper around a single product; DataManager.getWishlistIndex matches entries
 * through getProduct() by product id and skips entries whose product is null.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/**
 * One entry of the wishlist.
 */
public class WishListItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Product product;

    public WishListItem() {
    }

    public WishListItem(Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
