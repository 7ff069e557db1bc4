/*
 * Region entry made of region_id, country_id and default_name strings.
 */
package com.lannemex.usm.model;

public class State {

    public String region_id;
    public String country_id;
    public String default_name;
}
