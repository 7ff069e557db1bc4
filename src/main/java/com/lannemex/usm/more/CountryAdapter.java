/*
 * Shows each Country's countryName in a one-text row, used both for the closed spinner field and
 * for its open drop-down list. Rows are inflated only when the list offers none to reuse, then
 * filled from countryList at the given position.
 */
package com.lannemex.usm.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.Country;

import java.util.List;

/**
 * CountryAdapter class is used to generate the country selection list.
 */
public class CountryAdapter extends ArrayAdapter<Country> {
	private LayoutInflater inflater;
	private List<Country> countryList;

	public CountryAdapter(Context context, int resource, List<Country> countryList) {
		super(context, resource, countryList);
		this.countryList = countryList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Same row layout and text view id as the course topic, email frequency and preferred
			// reminder adapters in this package.
			convertView = inflater.inflate(R.layout.module_selection_item, null);
		}

		Country c =  countryList.get(position);

		// A null element leaves the row's text as inflated or as last bound.
		if (c != null) {
			TextView tv = (TextView) convertView.findViewById(R.id.tv_module_selection);
			tv.setText(c.countryName);
		}

		return convertView;
	}

	/**
	 * The spinner's open list shows the same rows as its closed field.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
