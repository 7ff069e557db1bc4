/*
 * Adapts a list of TimeZone objects to a spinner, showing each one's timezone_value in a
 * module_selection_item row for both the closed field and the open list.
 */
package com.lannemex.usm.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.TimeZone;

import java.util.List;

public class TimeZoneAdapter extends ArrayAdapter<TimeZone> {

    private List<TimeZone> timeZoneList;
    private LayoutInflater inflater;

    public TimeZoneAdapter(Context context, int resource, List<TimeZone> timeZones) {
        super(context, resource, timeZones);
        timeZoneList = timeZones;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when the list gives no recycled view; otherwise the recycled
            // row is reused and only its text is replaced.
            convertView = inflater.inflate(R.layout.module_selection_item, null);
        }

        TimeZone timeZone = timeZoneList.get(position);

        // A null entry is left unwritten, so a recycled row keeps the text it showed for its
        // earlier position.
        if (timeZone != null)
        {
            TextView textView = (TextView) convertView.findViewById(R.id.tv_module_selection);
            textView.setText(timeZone.timezone_value);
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
