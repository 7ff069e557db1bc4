/*
 * Attaches a coaching time slot to a standard check box, so the list adapter can bind each box to
 * its slot and a click handler can read back which slot was tapped.
 */
package com.lannemex.usm.coaching;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.lannemex.usm.model.CoachingTime;

public class CoachingCheckBox extends CheckBox {
    public CoachingTime coachingTime;

    public CoachingCheckBox(Context context) {
        super(context);
    }

    public CoachingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoachingCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
