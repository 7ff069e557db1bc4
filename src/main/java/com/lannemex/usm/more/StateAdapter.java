/*
 * Adapts a list of State objects to a spinner, showing each one's default_name in a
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
import com.lannemex.usm.model.State;

import java.util.List;

public class StateAdapter extends ArrayAdapter<State> {

    private List<State> stateList;
    private LayoutInflater inflater;

    public StateAdapter(Context context, int resource, List<State> states) {
        super(context, resource, states);
        stateList = states;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are inflated only when no recycled view is given; a recycled row is reused and
            // just has its text replaced.
            convertView = inflater.inflate(R.layout.module_selection_item, null);
        }

        State state = stateList.get(position);

        // A null entry leaves the row as it came, so a recycled view keeps the text of whatever it
        // showed before.
        if (state != null)
        {
            TextView textView = (TextView) convertView.findViewById(R.id.tv_module_selection);
            textView.setText(state.default_name);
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
