/*
 * Key and value strings describing one reminder preference option.
 */
package com.lannemex.usm.model;

public class PreferredReminder {

    public String key;
    public String value;
}
