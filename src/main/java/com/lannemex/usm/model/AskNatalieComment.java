/*
 * Serializable comment entry with its text, author nickname, thumbnail URL and timestamp, all
 * strings.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class AskNatalieComment implements Serializable{
    public String comment;
    public String nick_name;
    public String thumb_url;
    public String dateTime;
}
