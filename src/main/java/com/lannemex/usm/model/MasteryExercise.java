/*
 * Serializable list row that is either a header, per isHeader, or an exercise with a label,
 * progress and total counts, their parameter names, and int checked and date-picker flags.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class MasteryExercise implements  Serializable {

    public String exerciseId;
    public String headerTitle;
    public String label;

    public String progressParam;
    public String totalParam;

    public int numberOfSection;
    public int progress;
    public int total;
    public int isChecked;
    public int isDatePicker;

    public boolean isHeader;
}
