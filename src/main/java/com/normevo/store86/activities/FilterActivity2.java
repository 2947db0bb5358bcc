/*
 * Edits a list of FilterOption objects passed in under the list key and hands the same list back.
 * Each option becomes a bold header followed by one checkbox row per value, and ticking or
 * unticking a row changes that option's selected values in place. Apply and back both call
 * setFilterResult before the screen finishes, so the caller gets the edited list whichever way the
 * user leaves.
 */
package com.normevo.store86.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevo.store86.R;

import java.util.ArrayList;

import plobalapps.android.baselib.model.FilterOption;

/**
 * The filters of a product list: the values of each FilterOption it is given, ticked when
 * selected. Apply and back both return the edited list under the same key.
 */
public class FilterActivity2 extends AppCompatActivity {

    private ArrayList<FilterOption> filterOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter2);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.filter_screen_title);
        // The cast is unchecked; these same objects are mutated and returned.
        filterOptions = (ArrayList<FilterOption>) getIntent().getSerializableExtra(getString(R.string.list));

        LinearLayout optionsLayout = (LinearLayout) findViewById(R.id.filter_options_layout);
        LayoutInflater inflater = getLayoutInflater();
        int padding = getResources().getDimensionPixelSize(R.dimen.top_margin_10);
        for (final FilterOption option : filterOptions) {
            TextView header = new TextView(this);
            header.setText(option.getName());
            header.setTypeface(Typeface.DEFAULT_BOLD);
            // No bottom padding, so the header sits directly on its first value row.
            header.setPadding(padding, padding, padding, 0);
            optionsLayout.addView(header);
            for (final String value : option.getValues()) {
                // Inflated with the layout as parent for its layout params but not attached;
                // addView below adds it.
                View row = inflater.inflate(R.layout.filter_list_row, optionsLayout, false);
                ((TextView) row.findViewById(R.id.textView_filter)).setText(value);
                final CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox_filter);
                // Set before the listener is attached, so the initial state does not trigger it.
                checkBox.setChecked(option.getSelected().contains(value));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Removing before adding means ticking an already selected value does not
                        // add it twice, and unticking drops it.
                        option.getSelected().remove(value);
                        if (isChecked) {
                            option.getSelected().add(value);
                        }
                    }
                });
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggling fires the change listener, so a row tap edits the selection the
                        // same way as a checkbox tap.
                        checkBox.toggle();
                    }
                });
                optionsLayout.addView(row);
            }
        }

        findViewById(R.id.filter_apply_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterResult();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setFilterResult();
        // The result must be set before super finishes the activity.
        super.onBackPressed();
    }

    private void setFilterResult() {
        Intent data = new Intent();
        data.putExtra(getString(R.string.list), filterOptions);
        // RESULT_OK either way, so the caller cannot tell apply from back.
        setResult(RESULT_OK, data);
    }
}
