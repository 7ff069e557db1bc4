/*
 * Serializable holder pairing an eid string with a topic string, with no behavior.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class AreaOfGoal implements Serializable{

    public String eid;
    public String topic;

}
