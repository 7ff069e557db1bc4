/*
 * Shows each EmailFrequency's period text in a one-text row, for both the closed spinner field and
 * its drop-down list. The row is inflated only when the list offers none to reuse, then bound to
 * emailFrequencyList at the given position.
 */
package com.lannemex.usm.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.EmailFrequency;

import java.util.List;

/**
 * EmailFrequencyAdapter class is used to generate the email frequency selection list.
 */
public class EmailFrequencyAdapter extends ArrayAdapter<EmailFrequency> {
	private LayoutInflater inflater;
	private List<EmailFrequency> emailFrequencyList;

	public EmailFrequencyAdapter(Context context, int resource, List<EmailFrequency> emailFrequencyList) {
		super(context, resource, emailFrequencyList);
		this.emailFrequencyList = emailFrequencyList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Uses the same module_selection_item layout and text view id as the other selection
			// adapters in this package.
			convertView = inflater.inflate(R.layout.module_selection_item, null);
		}

		EmailFrequency c = emailFrequencyList.get(position);

		// With a null element the row is returned unbound, showing whatever text it held before.
		if (c != null) {
			TextView tv = (TextView) convertView.findViewById(R.id.tv_module_selection);
			tv.setText(c.period);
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
