/*
 * Groups ForumPostReaction entries under one f_pid; the constructor gives every instance built
 * with new an empty, non-null list.
 */
package com.lannemex.usm.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ForumPostReactionObject implements Serializable{

    public String f_pid;

    public ArrayList<ForumPostReaction> reactions;

    public ForumPostReactionObject(){
        reactions = new ArrayList<ForumPostReaction>();
    }

}
