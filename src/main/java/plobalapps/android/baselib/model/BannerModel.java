/*
 * Plain Serializable holder of a banner's tap target and image, read and written only through
 * getters and setters.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/**
 * A home or category banner: where a tap leads (type, id, url or category) and its image.
 */
public class BannerModel implements Serializable {

    /**
     * Kept fixed so serialized banners still read back after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    // "category", "sub_categories", "product" or "webview"
    private String type;
    private String url;
    /**
     * The image uses ProductImage, the same type products hold.
     */
    private ProductImage image;
    /**
     * Serializing a banner also writes this category node and every node below it.
     */
    private CategoryModel categoryModel;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ProductImage getImage() {
        return image;
    }

    public void setImage(ProductImage image) {
        this.image = image;
    }

    public CategoryModel getCategoryModel() {
        return categoryModel;
    }

    public void setCategoryModel(CategoryModel categoryModel) {
        this.categoryModel = categoryModel;
    }
}
