package com.lannemex.usm.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lannemex.usm.api.JSONProvider;
import com.lannemex.usm.api.notifications.NotificationsBadgeService;
import com.lannemex.usm.model.AppModelLocator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by MainActivity's alarm: asks the server for the message counts and hands them to the
 * handler MainActivity registered.
 */
public class NotificationIntentService extends Service {

    private static NotificationCountHandler countHandler;

    public static void onReceiveNotificationNumber(NotificationCountHandler handler) {
        countHandler = handler;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        NotificationsBadgeService badgeService = new NotificationsBadgeService();
        badgeService.execute(AppModelLocator.getInstance().persistentCookieStore);
        badgeService.onResultHandler(new JSONProvider() {
            @Override
            public void onReceiveJSONData(JSONObject jsonObject) {
                try {
                    // MainActivity's handler takes the new private messages first and, when there
                    // are none, the new forum alerts: its alert counts both as new messages.
                    int unread = jsonObject.getInt("all_unread_msg");
                    int forumUnread = jsonObject.getInt("unread_forum_msg");
                    if (countHandler != null) {
                        countHandler.notificationReadUnreadNumber(unread, forumUnread);
                    }
                } catch (JSONException e) {
                    // no counts: a call without a session, or nothing to report
                }
                stopSelf(startId);
            }

            @Override
            public void onFailJSONData(String error) {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
