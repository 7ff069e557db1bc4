/*
 * Pairs an eid string with a course_topic string and has no behavior.
 */
package com.lannemex.usm.model;

public class CourseTopic {
    public String eid;
    public String course_topic;
}
