/*
 * Serializable contact entry holding a nickname, ids, an image URL, a country name and two course
 * fields, each stored as a string.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class Contact implements Serializable{

    public String nickName;
    public String contactId;
    public String imageURL;
    public String removeId;
    public String countryName;
    public String courseIntention;
    public String courseTopic;
}
