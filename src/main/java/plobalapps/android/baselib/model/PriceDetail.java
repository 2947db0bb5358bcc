/*
 * Plain Serializable row of a price breakdown: a named amount and whether it raises or lowers the
 * total.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/**
 * One row of the cart's price breakdown, e.g. "Shipping Charges" 50.0 (an addition).
 */
public class PriceDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The sign comes from addition, not from value: a 50 discount can be stored as 50 with
     * addition false.
     */
    private float value;
    // true when the value is added to the total, false when it is taken off
    private boolean addition;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public boolean isAddition() {
        return addition;
    }

    public void setAddition(boolean addition) {
        this.addition = addition;
    }
}
