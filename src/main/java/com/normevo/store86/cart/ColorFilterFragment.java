/*
 * Shows a fixed list of colour labels as checkbox rows, each with a colour swatch. onCreateView
 * builds colorNames before ColorAdapter, which wraps that list. getView reuses row views through a
 * view holder and keeps each row's tick in tickedRows by position. It paints the swatch from the
 * colors array at the same position.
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

public class ColorFilterFragment extends Fragment {

	Context context = null;
	private ArrayList<String> colorNames = null;
	ColorAdapter colorAdapter = null;
	// Ticked rows by position, so a recycled row view shows its current row's tick.
	private final SparseBooleanArray tickedRows = new SparseBooleanArray();

	/**
	 * One colour per row, matched by index to colorNames: position 2, "Red (58)", gets the entry
	 * marked RED. Both lists hold seven entries; a name added without a colour makes getView throw
	 * ArrayIndexOutOfBoundsException for that row.
	 */
	int[] colors = {
	          0xFFFFFF66,
	          0xFFFF9900,
	          0xFFFF0000, //RED
	          0xFFA9A9A9,
	          0xFF00FF00,  //GREEN
	          0xFF0000FF,  //BLUE
	          0xFF800080   //PURPLE
	     };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
                
		View v = inflater.inflate(R.layout.fragment_filter, container, false);

		context=getActivity();

		colorNames = new ArrayList<String>();
		colorNames.add("Yellow (1)");
		colorNames.add("Orange (8)");
		colorNames.add("Red (58)");
		colorNames.add("Charcoal (16)");
		colorNames.add("Green (12)");
		colorNames.add("Blue (182)");
		colorNames.add("Purple (36)");
		colorAdapter = new ColorAdapter(getActivity());
		ListView listFilter = (ListView) v.findViewById(R.id.listView_filter);
		listFilter.setAdapter(colorAdapter);

		return v;
	}

	private class ColorAdapter extends ArrayAdapter<String> {
		
		public ColorAdapter(Context context) {
			super(context, R.layout.filter_list_row, colorNames);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ColorViewHolder viewHolder = null;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.filter_list_row, null);

				viewHolder = new ColorViewHolder();
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.textView_filter);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_filter);
				viewHolder.colorView = convertView.findViewById(R.id.view_color);
				
				convertView.setTag(viewHolder);
				
				// Set only when the row is created, since every row in this list shows a swatch
				// and a recycled view keeps its visibility.
				viewHolder.colorView.setVisibility(View.VISIBLE);

				viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The CheckBox has already toggled when this runs, so the stored value is
						// the new tick for the position held in the keyed tag.
						tickedRows.put((Integer) v.getTag(R.id.checkBox_filter), ((CheckBox) v).isChecked());
						Toast.makeText(context, v.getTag().toString()+" selected", Toast.LENGTH_LONG).show();
					}
				});

			} else {
				viewHolder = (ColorViewHolder) convertView.getTag();
			}
			
			String name = colorNames.get(position);
			viewHolder.nameView.setText(name);
			viewHolder.checkBox.setTag(name);
			viewHolder.checkBox.setTag(R.id.checkBox_filter, position);
			// Unclicked positions read as false, clearing any tick left on a recycled view.
			viewHolder.checkBox.setChecked(tickedRows.get(position));
			// Set on every bind because a recycled view still carries the previous row's colour.
			viewHolder.colorView.setBackgroundColor(colors[position]);
			return convertView;
		}

		private class ColorViewHolder {
			TextView nameView;
			CheckBox checkBox;
			View colorView;
		}
	}

}
