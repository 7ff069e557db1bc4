/*
 * Draws each day cell of the calendar grid and marks the dates that the shared app model reports
 * as available or scheduled. Each cell's date is formatted as YYYY-MM-DD and looked up in that
 * model. Available dates get black text, or red text when they are also scheduled, and all other
 * dates get dark gray text.
 */
package com.lannemex.usm.coaching;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lannemex.usm.R;
import com.lannemex.usm.model.AppModelLocator;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.Map;

public class CaldroidSampleCustomAdapter extends CaldroidGridAdapter {

    public CaldroidSampleCustomAdapter(Context context, int month, int year,
                                       Map<String, Object> caldroidData,
                                       Map<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // For reuse
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.marker_cell, null);
        }

        TextView tv1 = (TextView)convertView.findViewById(R.id.tv1);

        tv1.setTextColor(Color.BLACK);

        // Get dateTime of this cell
        DateTime dateTime = this.datetimeList.get(position);
        // This string is the key for both model lookups below, so day 5 of a month is written with
        // a two-digit 05.
        String dateStr = dateTime.format("YYYY-MM-DD");
        convertView.setBackgroundColor(ContextCompat.getColor(
                context, R.color.white));

        // Set color of the dates in previous / next month
        if (dateTime.getMonth() != month) {
            // Days from the neighbouring months are left blank, so only the current month's
            // numbers show.
            tv1.setText("");
            tv1.setTextColor(ContextCompat.getColor(context, R.color.caldroid_darker_gray));
        }
        else {
            tv1.setText(dateTime.getDay()+"");
        }
        // This check runs after the month check and overrides its text colour, so a blank cell
        // from a neighbouring month can still be recoloured, but its text stays empty.
        if (AppModelLocator.getInstance().isDateAvailable(dateStr)) {
            tv1.setTextColor(Color.BLACK);
            convertView.setBackgroundColor(ContextCompat
                    .getColor(context, R.color.white));

            if (AppModelLocator.getInstance().isDateScheduled(dateStr)) {
                tv1.setTextColor(Color.RED);
            } else {
                tv1.setTextColor(Color.BLACK);
            }
        } else {
            tv1.setTextColor(ContextCompat
                    .getColor(context, R.color.caldroid_darker_gray));
        }
        return convertView;
    }
}
