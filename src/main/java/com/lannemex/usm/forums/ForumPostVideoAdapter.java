/*
 * Shows a list of post videos as thumbnails in forum_post_video_item rows, loading each video's
 * thumb_url with Picasso, or a fixed placeholder image when that URL fails Helper.isValidURL.
 */
package com.lannemex.usm.forums;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lannemex.usm.R;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.ForumPostVideo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ForumPostVideoAdapter extends ArrayAdapter<ForumPostVideo> {
	private List<ForumPostVideo> forumPostVideoList;
	private LayoutInflater inflater;
	private Context context;

	public ForumPostVideoAdapter(Context c, int textViewResourceId,
			List<ForumPostVideo> objects) {
		super(c, textViewResourceId, objects);
		// Keeps the same list object that is handed to the ArrayAdapter superclass, so getView
		// reads exactly the entries the adapter counts.
		forumPostVideoList = objects;
		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		context = c;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.forum_post_video_item, null);

		ForumPostVideo postVideo = forumPostVideoList.get(position);
		// A null entry leaves the row as inflated or recycled and loads nothing into it.
		if (postVideo != null) {
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.video_thumb);
			if (Helper.isValidURL(postVideo.thumb_url)) {
				Picasso.with(context).load(postVideo.thumb_url).into(imageView);
			} else {
				Picasso.with(context)
						.load("https://www.sample-site.example/images/no_photo.jpg")
						.into(imageView);
			}
		}
		return convertView;
	}

}
