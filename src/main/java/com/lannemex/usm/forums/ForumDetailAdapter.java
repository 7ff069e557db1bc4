/*
 * Adapts ForumPost objects to notification_item rows for ForumDetailActivity: the title is
 * rendered from HTML, and a second line joins the date, the reply count and the unread count.
 */
package com.lannemex.usm.forums;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.ForumPost;

import java.util.List;

public class ForumDetailAdapter extends ArrayAdapter<ForumPost> {

    private List<ForumPost> forumPostList;
    private LayoutInflater inflater;

    public ForumDetailAdapter(Context context, int textViewResourceId, List<ForumPost> objects) {
        super(context, textViewResourceId, objects);
        this.forumPostList = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; only a missing row is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_item, null);
        }

        ForumPost fp = forumPostList.get(position);
        if (fp != null) {
            TextView tt1 = (TextView) convertView.findViewById(R.id.notification_item_tv_title);
            // Html.fromHtml renders markup and entities in the title instead of showing them as
            // raw text.
            tt1.setText(Html.fromHtml(fp.post_title));

            // For date_time "yesterday", replies "4" and unread "1" the line reads "on: yesterday
            // | Replies: 4 | New: 1".
            String dateTime = "on: " + fp.date_time + " | Replies: " + fp.replies + " | New: " + fp.unread;

            TextView tt2 = (TextView) convertView.findViewById(R.id.notification_item_tv_date);
            tt2.setText(dateTime);
        }
        return convertView;
    }
}
