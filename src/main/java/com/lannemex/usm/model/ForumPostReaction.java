/*
 * Serializable pair of a reaction id and its total count, both strings.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class ForumPostReaction implements Serializable{

    public String reaction_id;
    public String total_reactions;
}
