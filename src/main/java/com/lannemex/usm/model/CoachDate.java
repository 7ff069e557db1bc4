/*
 * A date string plus an is_scheduled string, which AppModelLocator compares against "1".
 */
package com.lannemex.usm.model;

public class CoachDate {
    public String is_scheduled;
    public String date;
}
