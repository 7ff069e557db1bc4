/*
 * Serializable forum entry with id, title, description, image URL, question text and an int tag.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class Forum implements Serializable{

    public String ftid;
    public String title;
    public String description;
    public String imageURL;
    public String question;
    public int tag;
}
