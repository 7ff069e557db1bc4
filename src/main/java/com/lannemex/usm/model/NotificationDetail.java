/*
 * Serializable message in a thread: thread, sender and receiver ids, title, description, date,
 * nickname, thumbnail, an isPrivate string, a URL and receiver_active, all strings.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class NotificationDetail implements Serializable{
    public String threadID;
    public String senderUID;
    public String receiverUID;
    public String title;
    public String description;
    public String date;
    public String nickName;
    public String thumbURL;
    public String isPrivate;
    public String url;
    public String receiver_active;


}
