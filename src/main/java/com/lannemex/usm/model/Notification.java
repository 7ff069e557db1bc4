/*
 * Serializable notification row with id, title, three message fields, sender, creation date, type
 * and nickname, all kept as strings.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class Notification implements Serializable{
    public String notificationId;
    public String title;
    public String allMessage;
    public String allUnReadMessage;
    public String senderId;
    public String createdDate;
    public String type;
    public String readMessage;
    public String nickName;
}
