/*
 * Type and value strings describing one reminder delivery option.
 */
package com.lannemex.usm.model;

public class ReminderDelivery {

    public String type;
    public String value;
}
