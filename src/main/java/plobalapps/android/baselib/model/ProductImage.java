/*
 * Plain serializable holder for one image's url and its position; it has no behaviour, so whoever
 * builds it sets both fields after the empty constructor, and position stays 0 until set.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/**
 * One image of a product, a variant or a banner.
 */
public class ProductImage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;
    // 1-based position of the image among the product's images
    private int position;

    public ProductImage() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
