/*
 * One facet of a product filter, with the offered values and the user's picks kept as lists.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One filter facet of a product list: its name, the values it offers and those the user ticked.
 */
public class FilterOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Both lists start empty and have no setters, so they are never null and callers change them
     * in place through the getters.
     */
    private ArrayList<String> values = new ArrayList<String>();
    private ArrayList<String> selected = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public ArrayList<String> getSelected() {
        return selected;
    }
}
