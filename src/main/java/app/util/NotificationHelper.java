/*
 * Builds and shows notifications. showNotification gets a builder from buildNotification, which
 * first ensures a channel exists, then turns the builder into a Notification for the running API
 * level and attaches the expanded view. It then either posts the notification through the
 * NotificationManager or moves the given service to the foreground with it. cancelNotification
 * removes a posted one by the same id.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public final class NotificationHelper {
	/**
	 * Passing a service turns this into a startForeground call instead of a plain notify;
	 * channelId is handed to buildNotification, which treats it as a channel name.
	 */
	public static void showNotification(Context context, int id, boolean ongoing, boolean autoCancel, int iconRes, Bitmap iconBitmap, String titleStr, String subtitle, String description, RemoteViews remoteViews, RemoteViews bigViews, PendingIntent contentIntent, Service service, String channelId) {
		NotificationCompat.Builder builder = buildNotification(context, ongoing, autoCancel, iconRes, iconBitmap, titleStr, subtitle, description, remoteViews, contentIntent, channelId);
		Notification notification = toNotification(builder);
		// bigContentView exists only from Jelly Bean on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification.bigContentView = bigViews;
		}
		if (service == null) {
			getNotificationManager(context).notify(id, notification);
		} else {
			service.startForeground(id, notification);
		}
	}

	/**
	 * From Android O the channel id is the package name followed by channelName, and the channel
	 * is created at default importance on every call; earlier versions return an empty id.
	 */
	public static String ensureChannel(Context context, String channelName) {
		String channelId = "";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = context.getPackageName() + channelName;
			NotificationChannel channel = new NotificationChannel(
				channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT
			);
			getNotificationManager(context).createNotificationChannel(channel);
		}

		return channelId;
	}

	/**
	 * Each optional piece is set only when given, so a zero icon resource or a null value leaves
	 * that field unset. titleStr becomes the ticker text and subtitle the content title.
	 */
	public static NotificationCompat.Builder buildNotification(Context context, boolean ongoing, boolean autoCancel, int iconRes, Bitmap iconBitmap, String titleStr, String subtitle, String description, RemoteViews remoteViews, PendingIntent contentIntent, String channelName) {
		String channelId = ensureChannel(context, channelName);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

		builder.setOngoing(ongoing);
		builder.setAutoCancel(autoCancel);

		if (iconRes != 0) {
			builder.setSmallIcon(iconRes);
		}
		if (iconBitmap != null) {
			builder.setLargeIcon(iconBitmap);
		}
		if (titleStr != null) {
			builder.setTicker(titleStr);
		}
		if (subtitle != null) {
			builder.setContentTitle(subtitle);
		}
		if (description != null) {
			builder.setContentText(description);
		}
		if (remoteViews != null) {
			builder.setContent(remoteViews);
		}
		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);
		}

		return builder;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static Notification toNotification(NotificationCompat.Builder builder) {
		// Uses getNotification below Jelly Bean and build from then on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return builder.getNotification();
		}
		return builder.build();
	}

	public static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static void cancelNotification(Context context, int id) {
		NotificationManager nm = getNotificationManager(context);
		nm.cancel(id);
	}
}
