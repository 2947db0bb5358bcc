package plobalapps.android.baselib.model;

import java.io.Serializable;

/**
 * One filter facet of a product list. The screens only pass lists of these along
 * (to the service and to the filter screen), so it carries no members of its own yet.
 */
public class FilterOption implements Serializable {

    private static final long serialVersionUID = 1L;
}
