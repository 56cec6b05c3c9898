/*
 * Draws the home-screen widget from the local server's state. onUpdate redraws the given widgets
 * when the system asks, and updateAll redraws every placed widget, optionally in a pending
 * "waiting" look. Each redraw builds a fresh RemoteViews that replaces the widget's whole view. It
 * chooses the images and message from the IP address, open, failed and password state.
 */
package com.evletor.rfm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.logging.RemoteLogger;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.Navigator;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.server.LocalHost;

/**
* Implementation of App Widget functionality.
*/
public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Updates every widget of this provider placed on the home screen; with none it does nothing.
	 */
	public static void updateAll(Context context, boolean pending) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Only widgets registered to this provider's component are returned.
		for (int widgetId : manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class))) {
			updateWidget(context, manager, widgetId, pending);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			updateWidget(context, manager, widgetId, false);
		}
	}

	private static void updateWidget(Context context, AppWidgetManager manager, int id, boolean pending) {
		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
		String message;

		// Set alert image
		if (pending) {
			views.setImageViewResource(R.id.image1, R.drawable.ic_logo);
			views.setImageViewResource(R.id.image2, R.drawable.js_progress);
			message = context.getString(R.string.waiting) + "...";
		}
		else {
			LocalHost notifier = MainController.getInstance().getNotifier();
			String host = notifier.getIpAddress(context);
			// A null address means no Wi-Fi. The toggle intent is skipped, but tapping the logo
			// still opens the intro activity.
			if (null == host) {
				views.setImageViewResource(R.id.image1, R.drawable.ic_logo_base);
				views.setImageViewResource(R.id.image2, R.drawable.ic_icon_connect_wi);
				message = context.getString(R.string.no_wifi);
			} else {
				views.setImageViewResource(R.id.image1, R.drawable.ic_logo);
				if (notifier.isOpen()) {
					views.setImageViewResource(R.id.image2, R.drawable.ic_icon_connected_w);
					// Shows the address, a colon, then the port text.
					message = host + ":" + notifier.getPortText(context);
				} else {
					views.setImageViewResource(R.id.image2, R.drawable.ic_icon_connect_w);
					if (notifier.isFailed()) {
						message = notifier.getPortText(context) + " " + context.getString(R.string.port_error);
					}
					else {
						String passwordHash = PreferenceStore.getInstance().getPasswordHash(context);
						// An empty password hash shows the no_password text.
						if (passwordHash.isEmpty()) {
							message = context.getString(R.string.no_password);
						} else {
							message = context.getString(R.string.app_name);
						}
					}
				}
				Intent intent = new Intent(context, Navigator.getMainReceiverClass())
						.setAction("com.evletor.android.rfm.WIDGET_EVENT")
						.putExtra(IntentActions.MainToggleAction.getExtraName(), IntentActions.MainToggleAction.TOGGLE_LOCALHOST);
				// The broadcast and activity intents use different request codes from
				// ComponentType ordinals, so neither PendingIntent replaces the other.
				// FLAG_UPDATE_CURRENT refreshes the extras.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, IntentActions.ComponentType.WIDGET_BROADCAST.ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

				views.setOnClickPendingIntent(R.id.layout2, pendingIntent);
			}
			Intent intent = new Intent(context, Navigator.getIntroActivityClass())
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, IntentActions.ComponentType.WIDGET_ACTIVITY.ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.image1, pendingIntent);
		}
		views.setTextViewText(R.id.text, message);
		manager.updateAppWidget(id, views);

		if (RemoteLogger.isActive()) RemoteLogger.verbose("AppWidget", "update " + pending + " " + message);
	}
}
