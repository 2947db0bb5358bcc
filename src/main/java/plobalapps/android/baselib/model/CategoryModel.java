/*
 * A node of the category tree: children point down to the nodes below, while parentId names the
 * node above by id only. Plain Serializable fields, set and read through getters and setters.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A category, collection or link node of the category tree.
 */
public class CategoryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Holds the parent's id, not the parent object, so a node has no reference back up the tree.
     */
    private String parentId;
    private String title;
    // "category", "product" or "webview"
    private String type;
    private String url;
    /**
     * Kept as the text received; nothing here parses or compares it.
     */
    private String sortOrder;
    // null for a leaf
    private ArrayList<CategoryModel> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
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

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public ArrayList<CategoryModel> getChildren() {
        return children;
    }

    /**
     * Serializing a node also writes every node reached through this list.
     */
    public void setChildren(ArrayList<CategoryModel> children) {
        this.children = children;
    }
}
