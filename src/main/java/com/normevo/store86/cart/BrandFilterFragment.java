/*
 * Shows a fixed list of brand labels as a list of checkbox rows in the filter layout. onCreateView
 * fills brandNames first, then builds BrandAdapter over that same list. The adapter reuses row
 * views through a view holder. It keeps each row's tick in tickedRows, keyed by position, and
 * getView reads the tick back every time it binds a row.
 */
package com.normevo.store86.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.normevo.store86.R;

import java.util.ArrayList;

public class BrandFilterFragment extends Fragment {

	Context context = null;
	private ArrayList<String> brandNames = null;
	BrandAdapter brandAdapter = null;
	// Ticked rows by position, so a recycled row view shows its current row's tick.
	private final SparseBooleanArray tickedRows = new SparseBooleanArray();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
                    
		View v = inflater
				.inflate(R.layout.fragment_filter, container, false);
		context=getActivity();
		brandNames = new ArrayList<String>();

		brandNames.add("Aspen (11)");
		brandNames.add("Adidas original (8)");
		brandNames.add("Adian (58)");
		brandNames.add("Aveiro (16)");
		brandNames.add("Baywatch (12)");
		brandNames.add("Casio (182)");
		brandNames.add("Cat (36)");
		
		// The second block repeats earlier labels, and repeats "Cat (36)" several times; each copy
		// is its own row with its own position, so duplicates are ticked independently.
		brandNames.add("Aspen (11)");
		brandNames.add("Adidas original (8)");
		brandNames.add("Adian (58)");
		brandNames.add("Aveiro (16)");
		brandNames.add("Baywatch (12)");
		brandNames.add("Casio (182)");
		brandNames.add("Cat (36)");
		brandNames.add("Cat (36)");
		brandNames.add("Cat (36)");
		brandNames.add("Cat (36)");
		brandNames.add("Cat (36)");
		brandNames.add("Cat (36)");
		brandNames.add("Cat (36)");
		brandAdapter = new BrandAdapter(getActivity());
		ListView listFilter = (ListView) v.findViewById(R.id.listView_filter);
		listFilter.setAdapter(brandAdapter);
		

		return v;
	}

	private class BrandAdapter extends ArrayAdapter<String> {
		public BrandAdapter(Context context) {
			super(context, R.layout.filter_list_row, brandNames);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BrandViewHolder viewHolder = null;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.filter_list_row, null);

				viewHolder = new BrandViewHolder();
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.textView_filter);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_filter);
				
				convertView.setTag(viewHolder);
				

				// The listener is attached once per new row view; it reads the position from the
				// checkbox tag instead of capturing it, so it stays correct after the view is
				// recycled for another row.
				viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A CheckBox toggles before its click listener runs, so isChecked() gives
						// the new state; ticking row 5 stores 5 -> true.
						tickedRows.put((Integer) v.getTag(R.id.checkBox_filter), ((CheckBox) v).isChecked());
						// The plain tag holds the row's label, so the toast reads e.g. "Casio
						// (182) selected".
						Toast.makeText(context, v.getTag().toString()+" selected", Toast.LENGTH_LONG).show();
					}
				});
				

			} else {
				viewHolder = (BrandViewHolder) convertView.getTag();
			}
			
			String name = brandNames.get(position);
			viewHolder.nameView.setText(name);
			// Both tags are rewritten on every bind: the plain tag feeds the toast text and the
			// R.id.checkBox_filter tag feeds tickedRows.
			viewHolder.checkBox.setTag(name);
			viewHolder.checkBox.setTag(R.id.checkBox_filter, position);
			// Positions never clicked read as false, so a recycled view that was ticked for
			// another row shows unticked here.
			viewHolder.checkBox.setChecked(tickedRows.get(position));
			return convertView;
		}

		private class BrandViewHolder {
			TextView nameView;
			CheckBox checkBox;
		}
	}

}
