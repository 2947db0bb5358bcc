package com.normevo.store86.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.widget.EditText;

import com.normevo.store86.R;
import com.normevo.store86.services.ShopifyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchProductActivityTest {

    @Test
    public void opensWithItsSearchBox() {
        // The host's part: create the app's service and hand its binder to bindService.
        Application app = RuntimeEnvironment.getApplication();
        ShopifyService service = Robolectric.buildService(ShopifyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ShopifyService.class), service.onBind(null));

        SearchProductActivity activity = Robolectric.buildActivity(SearchProductActivity.class).setup().get();
        EditText searchBox = activity.findViewById(R.id.search_product_search_edittext);
        assertNotNull(searchBox);
    }
}
