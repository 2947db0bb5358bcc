/*
 * Plain Serializable record of one cart line; the chosen variant is kept both by id and by list
 * index, and VariantHelper.getVariantIndex turns an id into the index.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/**
 * One line of the cart: a product, the chosen variant and the quantity.
 */
public class CartItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String localId;
    private Product product;
    private int quantity;
    // index of the chosen variant in product.getVariants()
    private int variantIndex;
    private String variantId;
    private boolean outOfStock;

    /**
     * A new item has quantity 0 and variant index 0, the first variant, until the setters change
     * them.
     */
    public CartItem() {
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getVariantIndex() {
        return variantIndex;
    }

    /**
     * Sets variantIndex despite its name; read it back with getVariantIndex.
     */
    public void setVariantPosition(int variantIndex) {
        this.variantIndex = variantIndex;
    }

    public String getVariantId() {
        return variantId;
    }

    /**
     * Setting the id leaves the index as it was; use VariantHelper.getVariantIndex(product, id)
     * when both must agree.
     */
    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public boolean isOutOfStock() {
        return outOfStock;
    }

    public void setOutOfStock(boolean outOfStock) {
        this.outOfStock = outOfStock;
    }
}
