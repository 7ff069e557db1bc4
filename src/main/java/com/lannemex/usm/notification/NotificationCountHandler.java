package com.lannemex.usm.notification;

/**
 * Callback receiving the number of read and unread notifications.
 */
public interface NotificationCountHandler {

    public void notificationReadUnreadNumber(int read, int unread);
}
