/*
 * Serializable weekly action: a default flag and number, an id, and name/value pairs for an int
 * rating and a string action.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class WeeklyActions implements Serializable{
    public boolean isDefault;
    public int defaultNumber;
    public int waId;
    public String rateParam;
    public String actionParam;
    public int rateValue;
    public String actionValue;
}
