/*
 * Shows each PreferredReminder's value text in a one-text row, used for both the closed spinner
 * field and its open drop-down list. A row is inflated only when the list passes none to reuse,
 * then bound to preferredReminderList at the given position.
 */
package com.lannemex.usm.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.PreferredReminder;

import java.util.List;

/**
 * PreferredReminderAdapter class is used to generate the preferred reminder selection list.
 */
public class PreferredReminderAdapter extends ArrayAdapter<PreferredReminder> {
	private LayoutInflater inflater;
	private List<PreferredReminder> preferredReminderList;

	public PreferredReminderAdapter(Context context, int resource, List<PreferredReminder> preferredReminderList) {
		super(context, resource, preferredReminderList);
		this.preferredReminderList = preferredReminderList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Uses the module_selection_item layout and tv_module_selection id shared with the
			// other selection adapters in this package.
			convertView = inflater.inflate(R.layout.module_selection_item, null);
		}

		PreferredReminder c = preferredReminderList.get(position);

		// A null element skips binding, so a recycled row keeps its earlier text.
		if (c != null) {
			TextView tv = (TextView) convertView.findViewById(R.id.tv_module_selection);
			tv.setText(c.value);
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
