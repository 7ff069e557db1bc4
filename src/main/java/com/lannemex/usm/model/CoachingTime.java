/*
 * A slot held as key and value strings, with a checkbox state and an int is_scheduled flag.
 */
package com.lannemex.usm.model;

public class CoachingTime{

    public boolean cbState;
    public String key;
    public String value;

    public int is_scheduled;
}
