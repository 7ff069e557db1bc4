/*
 * Base page for the coach pager: holds the Coach a page shows and by default displays only a
 * placeholder text view, which CoachWithTimes replaces.
 */
package com.lannemex.usm.coaching;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannemex.usm.BaseFragment;
import com.lannemex.usm.R;
import com.lannemex.usm.model.Coach;

public class ScheduleFragment extends BaseFragment {

    /**
     * Assigned directly rather than through arguments, so it is null unless set after
     * construction.
     */
    public Coach item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TextView t = new TextView(getActivity());
        t.setText(R.string.hello_blank_fragment);
        return t;
    }

}
