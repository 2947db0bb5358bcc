/*
 * Serializable holder whose meaning depends on where it sits: the same fields describe either a
 * product option with its choices or one variant's pick for an option. Nothing is derived; every
 * getter returns exactly what its setter stored.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An option. In Product.getOptions() the name is the option ("Size") and the values are its
 * choices; in Variant.getOptions() the name is the variant's value for that option ("M").
 */
public class ProductOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String productId;
    private String name;
    private String code;
    private String type;
    private int position;
    /**
     * Starts as an empty list, so a fresh option never returns null here unless setValues is given
     * null.
     */
    private ArrayList<String> values = new ArrayList<String>();

    public ProductOption() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getValues.
     */
    public void setValues(ArrayList<String> values) {
        this.values = values;
    }
}
