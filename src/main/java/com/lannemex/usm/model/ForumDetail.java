/*
 * Serializable forum post with its text, author id, thumbnail, post id, date and nickname, plus a
 * reaction group and a video list that both stay null until assigned.
 */
package com.lannemex.usm.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ForumDetail implements Serializable{
    public String post;
    public String userId;
    public String thumbURL;
    public String f_pid;
    public String date;
    public String nick_name;

    public ForumPostReactionObject reaction;

    public ArrayList<ForumPostVideo> videos;
}
