/*
 * Adapts a list of AreaOfGoal objects to a list view, showing each goal's topic in the text view
 * of a module_selection_item row; AOLGSelectionActivity builds it after parsing the goals
 * response.
 */
package com.lannemex.usm.forums;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.AreaOfGoal;

import java.util.List;

public class AOLGAdapter extends ArrayAdapter<AreaOfGoal> {

    /**
     * The same list handed to the super constructor, kept so getView can read it by row position.
     */
    private List<AreaOfGoal> goalList;
    private LayoutInflater inflater = null;

    public AOLGAdapter(Context context, int textViewResourceId, List<AreaOfGoal> objects) {
        super(context, textViewResourceId, objects);
        this.goalList = objects;
        inflater = ( LayoutInflater ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as it is; only a missing row is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.module_selection_item, null);
        }

        AreaOfGoal goal = goalList.get(position);

        if (goal != null) {
            TextView tt1 = (TextView) convertView.findViewById(R.id.tv_module_selection);
            tt1.setText(goal.topic);
        }

        return convertView;
    }
}
