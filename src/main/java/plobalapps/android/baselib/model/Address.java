package plobalapps.android.baselib.model;

import java.io.Serializable;

/**
 * A shipping address. The screens only pass it along (between the cart, the address list and
 * the order confirmation), so it carries no members of its own yet.
 */
public class Address implements Serializable {

    private static final long serialVersionUID = 1L;
}
