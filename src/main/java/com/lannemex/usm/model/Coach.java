/*
 * Record with an id, first and last names, a photo string and a list of CoachingTime slots.
 */
package com.lannemex.usm.model;

import java.util.ArrayList;

public class Coach {

    public String coachID;
    public String first_name;
    public String last_name;

    public String photo;

    public ArrayList<CoachingTime> availableTimes;

}
