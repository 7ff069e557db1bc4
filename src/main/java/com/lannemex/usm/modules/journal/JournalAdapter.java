/*
 * Renders each Journal as a row showing its title and its time string. getView reuses a recycled
 * row when one is given and inflates journal_item only when none is. It reads entries from the
 * same list it was built with.
 */
package com.lannemex.usm.modules.journal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.Journal;

import java.util.List;

public class JournalAdapter extends ArrayAdapter<Journal>
{
	private List<Journal> journalList;
	private LayoutInflater inflater;

	public JournalAdapter(Context context, int layoutResource, List<Journal> objects)
	{
		super(context, layoutResource, objects);
		// Keeps the caller's list reference, so positions here match positions in that list.
		journalList = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if (view == null)
		{
			view = inflater.inflate(R.layout.journal_item, null);
		}

		Journal jl = journalList.get(position);

		// A null entry leaves the row with whatever text a recycled view already held.
		if (jl != null)
		{
			TextView title = (TextView) view.findViewById(R.id.journal_item_tv_title);
			title.setText(jl.journalTitle);
			TextView ttime = (TextView) view.findViewById(R.id.journal_item_tv_date);
			ttime.setText(jl.journalTime);
		}

		return view;
	}
}
