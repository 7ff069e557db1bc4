/*
 * Fills each row of a message thread from the NotificationDetail at that position. Each row gets a
 * sender thumbnail, which Picasso loads when Helper.isValidURL accepts its URL, and a heading of
 * nickname and date over the title. The HTML message body goes below. Rows are reused, so every
 * view is reset on each call.
 */
package com.lannemex.usm.notification;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.model.NotificationDetail;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The messages of a thread: the sender's picture, name and date, the title and the message.
 */
public class NotificationsDetailAdapter extends ArrayAdapter<NotificationDetail> {

    private List<NotificationDetail> notificationList;
    private LayoutInflater inflater;
    /**
     * Kept for Picasso.with, which needs a context for each image load.
     */
    private Context context;

    public NotificationsDetailAdapter(Context context, int textViewResourceId, List<NotificationDetail> objects) {
        super(context, textViewResourceId, objects);
        this.notificationList = objects;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_detail_item, null);
        }

        NotificationDetail detail = notificationList.get(position);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.notification_detail_item_img);
        // A reused row may still show the previous sender's picture. Clearing it first means a row
        // without a valid URL shows no image instead of the wrong one.
        imageView.setImageDrawable(null);
        if (Helper.isValidURL(detail.thumbURL)) {
            Picasso.with(context).load(detail.thumbURL).into(imageView);
        }

        TextView tvTitle = (TextView) convertView.findViewById(R.id.notification_detail_item_tv_title);
        // Joining the Spanned from Html.fromHtml into a String keeps only its text, so the title
        // loses its HTML styling. The heading reads nickname, a space, the date, a line break,
        // then the title.
        tvTitle.setText(detail.nickName + " " + detail.date + "\n" + Html.fromHtml(detail.title));

        TextView tvMessage = (TextView) convertView.findViewById(R.id.notification_detail_item_tv_message);
        // The Spanned is set directly here, so the message keeps its HTML styling.
        tvMessage.setText(Html.fromHtml(detail.description));
        return convertView;
    }
}
