/*
 * Builds and posts the server status notification as a custom RemoteViews layout, through a
 * singleton created on first use. updateNotification reads the host state from the main
 * controller's LocalHost and the password hash from PreferenceStore. From these it picks the two
 * images, the status text and the small icon, then colours the layout by whether the host is open.
 * It then either stops the service's foreground state or cancels the background entry, and posts
 * under the ordinal of the chosen ComponentType.
 */
package com.evletor.rfm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import app.logging.RemoteLogger;
import app.util.NotificationHelper;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.IntentActions.ComponentType;
import com.evletor.rfm.core.Navigator;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.server.LocalHost;

class ServerNotification {

    private final String tag;
    private static ServerNotification instance;
    private ServerNotification() {
        // The hex hash code keeps log tags of separate instances apart.
        tag = "ServerNotification@" + Integer.toHexString(this.hashCode());
    }

    public static ServerNotification getInstance() {
        // Created on the first call and reused on every later one.
        if (null == instance) instance = new ServerNotification();
        return instance;
    }

    /**
     * isStarting shows a waiting state. Otherwise the state follows the host: no IP, open, failed
     * port, empty password, or idle. Only the open state switches status to SERVER_FOREGROUND.
     */
    public void updateNotification(Context context, Service service, boolean isStarting) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification);
        String text2;
        // Stays background unless the open branch below changes it; both the clean-up switch and
        // the notification id depend on it.
        ComponentType status = ComponentType.SERVER_BACKGROUND;
        final LocalHost notifier = MainController.getInstance().getNotifier();
        PreferenceStore preferences = PreferenceStore.getInstance();
        // The small icon also drives the colour choice below, and only the open state sets
        // ic_noti_connected.
        int icon = R.drawable.ic_noti_wifi;

        if (isStarting) {
            remoteView.setImageViewResource(R.id.image1, R.drawable.ic_logo);
            remoteView.setImageViewResource(R.id.image2, R.drawable.js_progress);
            text2 = context.getString(R.string.waiting) + "...";
        } else {
            String ip = notifier.getIpAddress(context);
            // A null address is the no-Wi-Fi state; in that case no toggle intent is attached to
            // the second image.
            if (null == ip) {
                remoteView.setImageViewResource(R.id.image1, R.drawable.ic_logo_base);
                remoteView.setImageViewResource(R.id.image2, R.drawable.ic_icon_connect_wi);
                text2 = context.getString(R.string.no_wifi);
                icon = R.drawable.ic_noti_disabled;
            } else {
                remoteView.setImageViewResource(R.id.image1, R.drawable.ic_logo);
                if (notifier.isOpen()) {
                    remoteView.setImageViewResource(R.id.image2, R.drawable.ic_icon_connected_w);
                    text2 = "http://" + ip + ":" + notifier.getPortText(context);
                    status = ComponentType.SERVER_FOREGROUND;
                    icon = R.drawable.ic_noti_connected;
                } else {
                    remoteView.setImageViewResource(R.id.image2, R.drawable.ic_icon_connect_w);
                    // A failed port is checked before the empty password, so with both conditions
                    // true the port error is shown instead of the password hint.
                    if (notifier.isFailed()) {
                        text2 = notifier.getPortText(context) + " " + context.getString(R.string.port_error);
                    } else if (preferences.getPasswordHash(context).isEmpty()) {
                        text2 = context.getString(R.string.no_password);
                    } else {
                        // Idle with a password set: the status text stays empty.
                        text2 = "";
                    }// if
                }// if

                // intent
                final int requestCode = ComponentType.MAIN_BROADCAST.ordinal();
                // The MAIN_BROADCAST ordinal is the request code, keeping this PendingIntent apart
                // from the activity one below, which uses the MAIN_ACTIVITY ordinal.
                Intent intent = new Intent(context, Navigator.getMainReceiverClass());
                intent.setAction("com.evletor.android.rfm.SERVER_NOTIFICATION_EVENT");
                intent.putExtra(IntentActions.PopupToggleAction.getExtraName(), IntentActions.PopupToggleAction.TOGGLE_LOCALHOST);
                // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent
                // instead of keeping old ones.
                PendingIntent ipIntent = PendingIntent.getBroadcast(
                        context, requestCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                remoteView.setOnClickPendingIntent(R.id.image2, ipIntent);
            }// if
        }// if
        remoteView.setTextViewText(R.id.text2, text2);

        // background
        if (icon == R.drawable.ic_noti_connected) {
            // Only the connected state gets the theme primary background with white text; every
            // other state uses light grey with grey text.
            remoteView.setInt(R.id.layout, "setBackgroundColor",
                    ThemeColors.getInstance().getPrimaryColor(context));
            remoteView.setTextColor(R.id.text2, Color.WHITE);
            remoteView.setTextColor(R.id.text1, Color.WHITE);
        } else {
            remoteView.setInt(R.id.layout, "setBackgroundColor",
                    ThemeColors.getInstance().lightGrey);
            remoteView.setTextColor(R.id.text2, Color.GRAY);
            remoteView.setTextColor(R.id.text1, Color.GRAY);
        }// if

        // clean up
        switch (status) {
            case SERVER_BACKGROUND:
                if (null != service) {
                    // stopForeground(true) also removes the service's foreground notification. The
                    // parameter is then nulled, so the showNotification call further down receives
                    // no service.
                    service.stopForeground(true);
                    service = null;
                }
                break;

            // The open state posts under the foreground id, so the entry under the background id
            // is cancelled to avoid two notifications.
            case SERVER_FOREGROUND:
                // remove previous notification
                NotificationHelper.cancelNotification(
                        context, ComponentType.SERVER_BACKGROUND.ordinal());
                break;

            default:
                // do nothing
        }// switch

        // start notification
        if (isStarting) {
            // While starting, status is still background; the waiting notification is posted only
            // when the host is not yet open or keeping the notification is turned off.
            if (!notifier.isOpen() || !preferences.isKeepNotificationEnabled(context)) {
                NotificationHelper.showNotification(
                        context, status.ordinal(), false, false, icon, null, null,
                        text2, text2, remoteView, null, null, null,
                        "Remote File Manager");
            }// if
        } else {
            // update notification
            if (status == ComponentType.SERVER_FOREGROUND
                    || !preferences.isKeepNotificationEnabled(context)
                    || preferences.getPasswordHash(context).isEmpty()
                    || notifier.isFailed()) {
                // show notification that opens the app
                Intent contentIntent =
                        new Intent(context, Navigator.getIntroActivityClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Reached only when the host is open, unsupported, has an empty password, or
                // the port failed; the idle state posts nothing. SINGLE_TOP with CLEAR_TOP reuses
                // an existing intro activity instead of stacking a new one.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context,
                                ComponentType.MAIN_ACTIVITY.ordinal(),
                                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The id is the status ordinal, so a posting for the open state and one for any
                // other state replace different entries.
                NotificationHelper.showNotification(
                        context, status.ordinal(), false, notifier.isOpen(), icon, null, null,
                        text2, text2, remoteView, null, pendingIntent, service,
                        "Remote File Manager");
            }// if
        }// if

        // log action
        if (RemoteLogger.isActive())
            RemoteLogger.verbose(tag, "update " + isStarting + " " + text2);
    }


}
