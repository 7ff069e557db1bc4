/*
 * Adapts Forum objects to forum_item rows, each showing the forum title and an image that Picasso
 * loads. A forum whose imageURL fails Helper.isValidURL gets a fixed placeholder image instead of
 * its own.
 */
package com.lannemex.usm.forums;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.Forum;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ForumAdapter extends ArrayAdapter<Forum> {

    private List<Forum> forumList;
    private LayoutInflater inflater;
    /**
     * Kept for Picasso.with, which needs a context for each image load.
     */
    private Context context;

    public ForumAdapter(Context context, int resource, List<Forum> objects) {
        super(context, resource, objects);
        this.forumList = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; only a missing row is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.forum_item, null);
        }

        Forum forum = forumList.get(position);
        if (forum != null) {
            ImageView img = (ImageView) convertView.findViewById(R.id.forum_item_img);
            // Each shown row issues a load into its ImageView, so a recycled view is pointed at
            // the new image rather than keeping the previous forum's picture.
            if (Helper.isValidURL(forum.imageURL)) {
                Picasso.with(context).load(forum.imageURL).into(img);
            } else {
                Picasso.with(context).load("https://www.forum-site.example/images/no_photo.jpg").into(img);
            }


            TextView tt1 = (TextView) convertView.findViewById(R.id.forum_item_tv_name);
            tt1.setText(forum.title);
        }
        return convertView;
    }
}
