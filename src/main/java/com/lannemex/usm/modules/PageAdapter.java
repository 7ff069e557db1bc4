/*
 * Builds the rows of a list of Page items, each row showing an icon and a title. getView reuses
 * the row it is given or inflates drawer_listview_item, then picks a drawable from the page's tag
 * and sets the row's text to pageTitle.
 */
package com.lannemex.usm.modules;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.Page;

import java.util.List;

public class PageAdapter extends ArrayAdapter<Page> {

	private LayoutInflater inflater;
	private List<Page> pages;

	// constructor
	public PageAdapter(Context context, int textViewResourceId,
			List<Page> objs) {
		super(context, textViewResourceId, objs);
		this.pages = objs;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// return the view info
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Drawable img = null;
		// load from inflate data
		if (v == null) {
			// A null parent means the inflated row gets no layout params from the list; the same
			// view is returned to the list for later reuse as convertView.
			v = inflater.inflate(R.layout.drawer_listview_item, null);
		}
		// get the item for current position
		Page dp = pages.get(position);

		// fill subview
		if (dp != null) {
			ImageView imgv = (ImageView) v.findViewById(R.id.title_Image);
			// Tags 0 to 5 each map to one icon; for any other tag img stays null, so the ImageView
			// keeps the background it already had, which on a reused row is the earlier item's
			// icon.
			if (dp.tag == 0) {
				img = parent.getResources().getDrawable(R.drawable.modules);
			} else if (dp.tag == 1) {
				img = parent.getResources().getDrawable(R.drawable.forums);
			} else if (dp.tag == 2) {
				img = parent.getResources().getDrawable(R.drawable.notification);
			} else if (dp.tag == 3) {
				img = parent.getResources().getDrawable(R.drawable.members);
			} else if (dp.tag == 4) {
				img = parent.getResources().getDrawable(R.drawable.profile);
			} else if (dp.tag == 5) {
				img = parent.getResources().getDrawable(R.drawable.log_out);
			}
			
			if (img != null)
				imgv.setBackgroundDrawable(img);

			TextView title = (TextView) v
					.findViewById(R.id.list_item_chapter_title);
			// The title is set on every call, so a reused row always shows the current page's
			// text.
			title.setText(dp.pageTitle);
		}
		return v;
	}
}
