/*
 * Key and period strings describing one email frequency option.
 */
package com.lannemex.usm.model;

public class EmailFrequency {

    public String key;
    public String period;
}
