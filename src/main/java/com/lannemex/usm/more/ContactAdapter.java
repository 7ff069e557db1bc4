/*
 * Binds Contact items to list rows, each showing a photo loaded with Picasso, a "nickname from
 * country" line, the course topic and the course intention. getView inflates a row only when the
 * list hands over no recycled one. It then fills that row from contactList at the given position,
 * so the list passed in is the one the adapter reads.
 */
package com.lannemex.usm.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.Contact;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * ContactAdapter class is used to populate the contact list.
 */
public class ContactAdapter extends ArrayAdapter<Contact> {
	private LayoutInflater inflater;
	private List<Contact> contactList;
	/**
	 * Kept for Picasso, which needs a context to load images into the row's ImageView.
	 */
	private Context context;

	public ContactAdapter(Context context, int resource, List<Contact> contactList) {
		super(context, resource, contactList);
		this.contactList = contactList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, and its photo and texts are overwritten below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_profile_item, null);
		}

		Contact c = contactList.get(position);

		if (c != null) {
			ImageView iv = (ImageView) convertView.findViewById(R.id.contact_profile_item_img);

			// checking if downloaded image url is pointing some image or not
			if(Helper.isValidURL(c.imageURL)){
				Picasso.with(context).load(c.imageURL).into(iv);
			}
			else{
				// Any URL that Helper.isValidURL rejects gets a fixed placeholder photo, so the
				// row never keeps a previous contact's photo.
				Picasso.with(context).load("https://www.coursesite.example/images/no_photo.jpg").into(iv);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.contact_profile_item_tv_name);
			// For nickName "Sam" and countryName "Chile" this shows "Sam from Chile".
			tv.setText(c.nickName + " from " + c.countryName);

			tv = (TextView) convertView.findViewById(R.id.contact_profile_item_tv_course_topic);
			tv.setText(c.courseTopic);

			tv = (TextView) convertView.findViewById(R.id.contact_profile_item_tv_course_intention);
			tv.setText(c.courseIntention);
		}

		return convertView;
	}
}
