/*
 * Row-action callbacks; CoachWithTimes shows Save on onSave and Cancel on onCancel.
 */
package com.lannemex.usm.coaching;

import com.lannemex.usm.model.CoachingTime;

public interface ScheduleActionListener {
    void onSave(CoachingTime dateTime);
    void onCancel(CoachingTime dateTime);
}
