/*
 * Checks only that SearchProductActivity starts with the service bound and shows its search box;
 * it types nothing and sends no search.
 */
package com.normevo.store86.activities;

import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.normevo.store86.AppTestSupport;
import com.normevo.store86.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchProductActivityTest {

    @Test
    public void opensWithItsSearchBox() {
        // The service is bound before the activity is built, since setup() runs its creation
        // straight away.
        AppTestSupport.bindService();
        SearchProductActivity activity = Robolectric.buildActivity(SearchProductActivity.class).setup().get();
        EditText searchBox = activity.findViewById(R.id.search_product_search_edittext);
        assertNotNull(searchBox);
    }
}
