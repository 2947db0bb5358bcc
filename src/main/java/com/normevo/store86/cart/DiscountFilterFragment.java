/*
 * Shows four fixed discount labels as a list of checkbox rows in the filter layout. onCreateView
 * builds discountLabels before DiscountAdapter, which wraps that list. getView reuses row views
 * through a view holder stored as the row's tag. Nothing here keeps which rows are ticked; a click
 * only shows a toast naming the row.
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

public class DiscountFilterFragment extends Fragment {

	Context context = null;
	private ArrayList<String> discountLabels = null;
	DiscountAdapter discountAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        
		View v = inflater.inflate(R.layout.fragment_filter, container, false);

		context=getActivity();

		discountLabels = new ArrayList<String>();
		discountLabels.add("25% off (10)");
		discountLabels.add("40% off (8)");
		discountLabels.add("50% off (58)");
		discountLabels.add("75% off (16)");
		discountAdapter = new DiscountAdapter(getActivity());
		ListView listFilter = (ListView) v.findViewById(R.id.listView_filter);
		listFilter.setAdapter(discountAdapter);

		return v;
	}

	private class DiscountAdapter extends ArrayAdapter<String> {
		
		public DiscountAdapter(Context context) {
			super(context, R.layout.filter_list_row, discountLabels);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DiscountViewHolder viewHolder = null;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.filter_list_row, null);

				viewHolder = new DiscountViewHolder();
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.textView_filter);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_filter);
				
				convertView.setTag(viewHolder);
				

				// Attached once when the row is created; the label it shows comes from the
				// checkbox tag, which is refreshed on each bind, so the toast names the row
				// currently shown.
				viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Toast.makeText(context, v.getTag().toString()+" selected", Toast.LENGTH_LONG).show();
					}
				});
				

			} else {
				// A recycled view already carries its holder and listener, so only the text and
				// tag are updated below.
				viewHolder = (DiscountViewHolder) convertView.getTag();
			}
			
			String name = discountLabels.get(position);
			viewHolder.nameView.setText(name);
			// The tag is the label, e.g. "50% off (58)", which the click listener turns into "50%
			// off (58) selected".
			viewHolder.checkBox.setTag(name);
			return convertView;
		}

		private class DiscountViewHolder {
			TextView nameView;
			CheckBox checkBox;
		}
	}

}
