/*
 * Shows each CourseTopic's course_topic text in a one-text row, for both the closed spinner field
 * and its drop-down list. A row is inflated only when no recycled one is passed in, then bound to
 * courseTopicList at the given position.
 */
package com.lannemex.usm.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.CourseTopic;

import java.util.List;

/**
 * CourseTopicAdapter class is used to generate the course topic selection list.
 */
public class CourseTopicAdapter extends ArrayAdapter<CourseTopic> {
	private LayoutInflater inflater;
	private List<CourseTopic> courseTopicList;

	public CourseTopicAdapter(Context context, int resource, List<CourseTopic> courseTopicList) {
		super(context, resource, courseTopicList);
		this.courseTopicList = courseTopicList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Shares the module_selection_item layout with the other selection adapters here.
			convertView = inflater.inflate(R.layout.module_selection_item, null);
		}

		CourseTopic c = courseTopicList.get(position);

		// A null topic skips binding, so a recycled row keeps the text it last showed.
		if (c != null) {
			TextView tv = (TextView) convertView.findViewById(R.id.tv_module_selection);
			tv.setText(c.course_topic);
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
