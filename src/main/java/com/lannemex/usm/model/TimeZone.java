/*
 * Entry with an int entity_id and a timezone_value string; its simple name is the same as
 * java.util.TimeZone's.
 */
package com.lannemex.usm.model;

public class TimeZone {

    public int entity_id;
    public String timezone_value;
}
