/*
 * Finds a variant in a product's variant list by id; getVariant builds on the index search, so
 * both share its handling of null and absent values.
 */
package plobalapps.android.baselib.helper;

import android.content.Context;

import java.util.ArrayList;

import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.Variant;

/**
 * Looks up a product's variants by id.
 */
public class VariantHelper {

    private static VariantHelper instance;

    private VariantHelper() {
    }

    public static synchronized VariantHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VariantHelper();
        }
        return instance;
    }

    /**
     * The product's variant with this id, or null when there is none.
     */
    public Variant getVariant(Product product, String id) {
        int index = getVariantIndex(product, id);
        // The index comes from the scan below, so get never receives an out-of-range value.
        return index < 0 ? null : product.getVariants().get(index);
    }

    /**
     * The position of the variant with this id in product.getVariants(), or -1 when absent.
     */
    public int getVariantIndex(Product product, String variantId) {
        // A null product, id or list, and null entries in the list, all count as absent instead of
        // throwing.
        if (product == null || variantId == null) {
            return -1;
        }
        ArrayList<Variant> variants = product.getVariants();
        if (variants == null) {
            return -1;
        }
        for (int i = 0; i < variants.size(); i++) {
            Variant variant = variants.get(i);
            // The first match wins when ids repeat: with entries null, "a", "a", the id "a" gives
            // 1.
            if (variant != null && variantId.equals(variant.getId())) {
                return i;
            }
        }
        return -1;
    }
}
