/*
 * Serializable journal entry with its id, title, text and time, all strings.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class Journal implements Serializable{
    public String journalId;
    public String journalTitle;
    public String journalText;
    public String journalTime;
}
