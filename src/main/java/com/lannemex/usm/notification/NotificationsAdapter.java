/*
 * Fills each mailbox row of a list from the Notification at that position. The title is rendered
 * from HTML, and a second line joins the nickname, creation date, total message count and unread
 * count.
 */
package com.lannemex.usm.notification;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.Notification;

import java.util.List;

/**
 * Mailbox rows show the title, then who and when with the message counts.
 */
public class NotificationsAdapter extends ArrayAdapter<Notification> {

    /**
     * The list given to the constructor, kept so getView reads the same entries the adapter
     * counts.
     */
    private List<Notification> notificationList;
    private LayoutInflater inflater;

    public NotificationsAdapter(Context context, int textViewResourceId, List<Notification> objects) {
        super(context, textViewResourceId, objects);
        this.notificationList = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row is inflated. A recycled one already holds both text views, and both are
        // set again below, so nothing from its earlier item stays.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_item, null);
        }

        Notification notification = notificationList.get(position);
        TextView tt1 = (TextView) convertView.findViewById(R.id.notification_item_tv_title);
        tt1.setText(Html.fromHtml(notification.title));

        // For example, nickName N, createdDate D, allMessage 5 and allUnReadMessage 2 give "N on:
        // D | Messages: 5 | New: 2".
        String detail = notification.nickName + " on: " + notification.createdDate + " | Messages: " + notification.allMessage
                + " | New: " + notification.allUnReadMessage;
        TextView tt2 = (TextView) convertView.findViewById(R.id.notification_item_tv_date);
        tt2.setText(detail);
        return convertView;
    }
}
