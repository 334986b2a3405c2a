/*
 * Sends Google Analytics events through a caller-supplied Tracker when a notification is opened or
 * received and when the app is newly installed. Both notification events share one category and
 * tag the hit with the notification id twice, once as the event label and once as a custom field
 * keyed notification_id.
 */
package com.talmelia.appsellapp.analytics;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TalmeliaAnalytics {

    public static final String NOTIFICATION_SCREEN_NAME = "notification";
    public static final String NOTIFICATION_EVENT_CATEGORY = "notification";
    public static final String NOTIFICATION_EVENT_ACTION_OPEN = "open";
    public static final String NOTIFICATION_EVENT_ACTION_RECEIVE = "receive";
    public static final String NOTIFICATION_ID_PARAM_KEY = "notification_id";
    public static final String INSTALL_EVENT_ACTION_NEW = "new";
    public static final String INSTALL_EVENT_CATEGORY = "install";

    /**
     * Sets the tracker's screen name before sending, so this hit and later hits on the same
     * tracker are attributed to the notification screen; it also logs the id at debug level.
     */
    static public void sendNotificationOpenEvent(Tracker talmeliaTracker, String notificationId)
    {
        talmeliaTracker.setScreenName(NOTIFICATION_SCREEN_NAME);
        talmeliaTracker.send(new HitBuilders.EventBuilder()
                .setCategory(NOTIFICATION_EVENT_CATEGORY)
                .setAction(NOTIFICATION_EVENT_ACTION_OPEN)
                .setLabel(notificationId)
                .set(NOTIFICATION_ID_PARAM_KEY, notificationId)
                .build());
        Log.d("eventNotificationId", notificationId);
    }

    static public void sendNotificationReceiveEvent(Tracker talmeliaTracker, String notificationId)
    {
        talmeliaTracker.setScreenName(NOTIFICATION_SCREEN_NAME);
        talmeliaTracker.send(new HitBuilders.EventBuilder()
                .setCategory(NOTIFICATION_EVENT_CATEGORY)
                .setAction(NOTIFICATION_EVENT_ACTION_RECEIVE)
                .setLabel(notificationId)
                .set(NOTIFICATION_ID_PARAM_KEY, notificationId)
                .build());
    }

    /**
     * Sets no screen name and no label, so the hit carries whatever screen name the tracker last
     * held.
     */
    static public void sendNewInstallEvent(Tracker talmeliaTracker)
    {
        talmeliaTracker.send(new HitBuilders.EventBuilder()
                .setCategory(INSTALL_EVENT_CATEGORY)
                .setAction(INSTALL_EVENT_ACTION_NEW)
                .build());
    }

}
