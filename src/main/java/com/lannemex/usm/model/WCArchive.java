/*
 * Archive entry with an id, a date, an int completed flag and a download link.
 */
package com.lannemex.usm.model;

public class WCArchive {
    public String weeklyCallId;
    public String date;
    public int completed;
    public String download_link;
}
