/*
 * Lists coaching time slots as rows of labelled check boxes and allows one pick at a time. In pick
 * mode (has_scheduled_call 0), a click unchecks every box the adapter has seen, checks the tapped
 * one and remembers its slot. It then tells the listener to cancel that slot if it is already
 * scheduled, or to save it otherwise. In view mode (1), the boxes are disabled and mirror each
 * slot's scheduled flag. The picked slot and the box list are static, so all instances share them,
 * and building a new adapter resets them.
 */
package com.lannemex.usm.coaching;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannemex.usm.R;
import com.lannemex.usm.model.CoachingTime;

import java.util.ArrayList;
import java.util.List;

public class CoachingDateTimeAdapter extends ArrayAdapter<CoachingTime> {

    private static ArrayList<CoachingCheckBox> cbList;
    private List<CoachingTime> timeList;
    private LayoutInflater inflater;
    private static CoachingTime currentCBCoachTime;
    /**
     * Selects the mode. Only 0 and 1 are acted on, and the three-argument constructor leaves it at
     * 0.
     */
    private int has_scheduled_call = 0;

    public CoachingDateTimeAdapter(Context context, int resource, List<CoachingTime> arrayList) {
        super(context, resource, arrayList);
        timeList = arrayList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cbList = new ArrayList<>();
        currentCBCoachTime = null;
    }

    public CoachingDateTimeAdapter(Context context, int resource, List<CoachingTime> arrayList, int has_scheduled_call) {
        super(context, resource, arrayList);
        timeList = arrayList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.has_scheduled_call = has_scheduled_call;
        cbList = new ArrayList<>();
        currentCBCoachTime = null;
    }

    private View.OnClickListener cbClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Unchecking first means a click in view mode leaves the box unchecked. In pick mode
            // the box is checked again below, after the others are cleared.
            CoachingCheckBox cb = (CoachingCheckBox) v;
            cb.setChecked(false);
            if (has_scheduled_call == 0) {
                deselectAllCheckBoxes();
                currentCBCoachTime = null;
                // getView reads this slot's cbState to restore the check when the row is recycled.
                currentCBCoachTime = cb.coachingTime;
                currentCBCoachTime.cbState = false;
                currentCBCoachTime.cbState = true;
                cb.setChecked(true);

                if (cb.coachingTime.is_scheduled == 1) {
                    if (listener != null)
                        listener.onCancel(cb.coachingTime);
                } else {
                    if (listener != null)
                        listener.onSave(cb.coachingTime);
                }
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.coaching_date_time, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.coaching_date_time_item_title);
        CoachingCheckBox cb = (CoachingCheckBox) convertView.findViewById(R.id.coaching_date_time_item_cb);
        cb.setChecked(false);
        CoachingTime coachItem = timeList.get(position);
        if (coachItem != null) {
            cb.coachingTime = coachItem;
            title.setText(coachItem.value);

            if (has_scheduled_call == 0) {
                if (currentCBCoachTime != null) {
                    // Rows are matched by display value rather than by object, so two slots with
                    // the same label would both appear checked.
                    if (currentCBCoachTime.value.equals(coachItem.value)) {
                        cb.setChecked(currentCBCoachTime.cbState);
                    }
                }
            }
            if (has_scheduled_call == 1) {
                if (coachItem.is_scheduled == 1) {
                    cb.setChecked(true);
                } else {
                    cb.setChecked(false);
                }
            }
            // Each box once, however often it is rebound, so deselectAllCheckBoxes reaches every
            // box shown so far.
            if (!cbList.contains(cb)) {
                cbList.add(cb);
            }
        }
        cb.setOnClickListener(null);
        cb.setOnClickListener(cbClickListener);
        if (has_scheduled_call == 1)
            cb.setEnabled(false);
        else
            cb.setEnabled(true);
        return convertView;

    }

    private ScheduleActionListener listener;

    public void onScheduleActionListener(ScheduleActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only boxes recorded by getView are reached. A recycled box appears once in the list and is
     * cleared along with the slot it currently holds.
     */
    private void deselectAllCheckBoxes() {
        for (CoachingCheckBox cb : cbList) {
            cb.coachingTime.cbState = false;
            cb.setChecked(false);
        }
    }
}
