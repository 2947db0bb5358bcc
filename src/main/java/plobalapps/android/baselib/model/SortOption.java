/*
 * Serializable description of one sort choice, with a shown label, a key, and the field and
 * direction to order by; values are stored as given and never checked.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/**
 * One way of sorting a product list, e.g. label "Price: low to high", field "price", direction "asc".
 */
public class SortOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String label;
    private String key;
    private String orderField;
    /**
     * Any string is accepted here; this class does not restrict it to ascending or descending
     * values.
     */
    private String orderDirection;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getOrderField() {
        return orderField;
    }

    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }

    public String getOrderDirection() {
        return orderDirection;
    }

    public void setOrderDirection(String orderDirection) {
        this.orderDirection = orderDirection;
    }
}
