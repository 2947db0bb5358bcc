/*
 * Shows seven fixed size labels as a list of checkbox rows in the filter layout. onCreateView
 * builds sizeLabels before SizeAdapter, which wraps that list. getView reuses row views through a
 * view holder kept in the row's tag. No record of ticked rows is kept; a click only shows a toast
 * naming the row.
 */
package com.normevo.store86.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class SizeFilterFragment extends Fragment {

	Context context = null;
	private ArrayList<String> sizeLabels = null;
	SizeAdapter sizeAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    
		View v = inflater.inflate(R.layout.fragment_filter, container, false);

		context=getActivity();

		sizeLabels = new ArrayList<String>();
		sizeLabels.add("28 (1)");
		sizeLabels.add("30 (8)");
		sizeLabels.add("32 (58)");
		sizeLabels.add("34 (16)");
		sizeLabels.add("36 (12)");
		sizeLabels.add("38 (18)");
		sizeLabels.add("40 (36)");
		sizeAdapter = new SizeAdapter(getActivity());
		ListView listFilter = (ListView) v.findViewById(R.id.listView_filter);
		listFilter.setAdapter(sizeAdapter);

		return v;
	}

	private class SizeAdapter extends ArrayAdapter<String> {
		
		public SizeAdapter(Context context) {
			super(context, R.layout.filter_list_row, sizeLabels);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SizeViewHolder viewHolder = null;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.filter_list_row, null);

				viewHolder = new SizeViewHolder();
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.textView_filter);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_filter);
				
				convertView.setTag(viewHolder);
				

				// Attached once when the row is created; it reads the label from the checkbox tag,
				// which each bind refreshes, so the toast names the row currently shown.
				viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Toast.makeText(context, v.getTag().toString()+" selected", Toast.LENGTH_LONG).show();
					}
				});
				

			} else {
				// A recycled view already has its holder and listener, so only the text and tag
				// change below.
				viewHolder = (SizeViewHolder) convertView.getTag();
			}
			
			String name = sizeLabels.get(position);
			viewHolder.nameView.setText(name);
			// The tag is the label, e.g. "32 (58)", which the click listener turns into "32 (58)
			// selected".
			viewHolder.checkBox.setTag(name);
			return convertView;
		}

		private class SizeViewHolder {
			TextView nameView;
			CheckBox checkBox;
		}
	}

}
