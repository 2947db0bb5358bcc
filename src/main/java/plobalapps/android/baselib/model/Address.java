/*
 * Holds one shipping address as plain Serializable fields, so it can travel inside a Bundle
 * between screens.
 */
package plobalapps.android.baselib.model;

import java.io.Serializable;

/**
 * A shipping address, passed between the cart, the address list and the order confirmation.
 */
public class Address implements Serializable {

    /**
     * A fixed serialVersionUID lets passed or stored instances still read back after compatible
     * field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * ValueRequest sends this id as address_id when it creates an order.
     */
    private String id;
    private String name;
    private String line1;
    private String city;
    private String zip;
    private String phone;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
