/*
 * Builds and posts a system notification from a title and a message. The notification uses default
 * sound, vibration and lights, high priority, and closes itself when tapped. The caller's
 * NOTIFICATION_TYPE serves as the notification id. The static cancelNotification removes one
 * notification by id, or all of them when the id is 0.
 */
package com.renneren.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.renneren.settings.Preferences;

public class PushNotification
{
	private String title;
	private String message;

	public PushNotification()
	{
	}
	
	public PushNotification(String title, String message)
	{
		this.title = title;
		this.message = message;
	}

	public void build(Context context, int NOTIFICATION_TYPE, PendingIntent contentIntent){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		// A value of zero counts as "no icon configured", and in that case the small icon is left
		// unset.
		if (Preferences.simplePushNotificationIcon != 0)
		{
			builder.setSmallIcon(Preferences.simplePushNotificationIcon);
		}

		builder.setContentTitle(title);

		builder.setContentText(message);
		// The ticker repeats the message text.
		builder.setTicker(message);

		if(contentIntent != null) {
			builder.setContentIntent(contentIntent);
		}

		builder.setDefaults(Notification.DEFAULT_ALL);

		builder.setAutoCancel(true);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);

		Notification n = builder.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same NOTIFICATION_TYPE replaces the notification already shown
		// under that id.
		nm.notify(NOTIFICATION_TYPE, n);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Setters return this, so the title and message can be chained before build.
	 */
	public PushNotification setTitle(String title) {
		this.title = title;

		return this;
	}

	public String getMessage() {
		return message;
	}

	public PushNotification setMessage(String message) {
		this.message = message;

		return this;
	}

	/**
	 *
	 * @param notifyId 0 if it is used to clear all
	 */
	public static void cancelNotification(Context ctx, int notifyId)
	{
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// Because 0 means "cancel all", a notification posted with id 0 cannot be removed on its
		// own through this method.
		if(notifyId == 0){
			nMgr.cancelAll();
		}else{
			nMgr.cancel(notifyId);
		}
	}

}
