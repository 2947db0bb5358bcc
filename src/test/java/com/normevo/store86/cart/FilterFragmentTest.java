/*
 * Robolectric tests that put the brand and colour filter fragments in a bare FragmentActivity and
 * check the list each one builds. show adds the fragment and drains the main looper, so the
 * ListView has its visible rows before any test reads them. Both tests read rows with getChildAt,
 * whose index matches the adapter position only while the list is scrolled to the top.
 */
package com.normevo.store86.cart;

import static com.normevo.store86.CartSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.normevo.store86.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilterFragmentTest {

    /** The filter's list, with the fragment shown in a plain host activity. */
    private static ListView show(Fragment filter) {
        // setup() takes the host through create, start and resume, so the fragment added next gets
        // a full lifecycle at once.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously; a plain commit would leave the list view
        // absent at the findViewById below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, filter).commitNow();
        // Runs posted work such as layout passes, without which the list has no child rows yet.
        shadowOf(Looper.getMainLooper()).idle();
        return host.findViewById(R.id.listView_filter);
    }

    @Test
    public void brandFilterShowsItsBrandsWithCheckboxesInAnyHost() {
        ListView list = show(new BrandFilterFragment());
        assertEquals(20, list.getCount());
        View row = list.getChildAt(1);
        assertEquals("Adidas original (8)", text(row, R.id.textView_filter));

        CheckBox box = row.findViewById(R.id.checkBox_filter);
        box.performClick();
        assertTrue(box.isChecked());
        assertEquals("Adidas original (8) selected", ShadowToast.getTextOfLatestToast());
        box.performClick();
        assertFalse(box.isChecked());

        // A tick stays with its row: scrolled away no other row shows it, scrolled back it is there.
        box.performClick();
        // Four row heights move the first visible position past 1, so the ticked row's view is
        // recycled. The loop then checks that no reused view carries the tick, and scrolling back
        // checks that the tick is restored for its position.
        list.scrollListBy(row.getHeight() * 4);
        assertTrue(list.getFirstVisiblePosition() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(((CheckBox) list.getChildAt(i).findViewById(R.id.checkBox_filter)).isChecked());
        }
        list.scrollListBy(-row.getHeight() * 4);
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox_filter)).isChecked());
    }

    @Test
    public void colorFilterRowsShowTheirColours() {
        ListView list = show(new ColorFilterFragment());
        assertEquals("Red (58)", text(list.getChildAt(2), R.id.textView_filter));
        // 0xFFFF0000 is opaque red in ARGB. The cast assumes the swatch background is a
        // ColorDrawable; any other drawable fails with ClassCastException.
        assertEquals(0xFFFF0000, ((ColorDrawable) list.getChildAt(2).findViewById(R.id.view_color).getBackground()).getColor());
    }
}
