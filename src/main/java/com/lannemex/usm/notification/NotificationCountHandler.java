package com.lannemex.usm.notification;

/**
 * Callback receiving the number of unread private messages and of unread forum alerts.
 */
public interface NotificationCountHandler {

    public void notificationReadUnreadNumber(int unreadMessages, int unreadForumAlerts);
}
