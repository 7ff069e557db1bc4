/*
 * Serializable summary row of a forum post; every field, including replies and unread, is held as
 * a string.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class ForumPost implements Serializable{
    public String fp_id;
    public String u_id;
    public String mid;
    public String nick_name;
    public String date_time;
    public String replies;
    public String post_title;
    public String unread;
}
