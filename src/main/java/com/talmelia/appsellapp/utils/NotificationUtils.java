/*
 * Holds the public MESSAGE_ID and PUSH_FLAG key names and a static status bar notification method.
 */
package com.talmelia.appsellapp.utils;

import android.app.Activity;

public class NotificationUtils {

	public static final String MESSAGE_ID = "MESSAGE_ID";
    public static final String PUSH_FLAG = "PUSH_FLAG";
	private static final int ID = 11111;
	
	public static void showStatusBarNotification(String message, String title, Class<? extends Activity> activityClass) {
	}
	
}
