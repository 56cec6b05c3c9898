/*
 * Builds and posts the media playback notification for an item from a NotificationParams bundle.
 * update picks the status icon, default artwork, notification id and playing/paused look from the
 * player state and the normalized mime type. postNotification then builds a compact RemoteViews
 * through createViews, plus an expanded one when asked for on API 16 or later, and hands both to
 * NotificationHelper. Two ids are used: playingId for playing items, which also cancels the paused
 * notification, and pausedId for non-playing ones, which takes the service out of foreground.
 */
package com.evletor.rfm.player.ui;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import app.logging.RemoteLogger;
import app.util.DeviceInfo;
import app.util.NotificationHelper;

import com.evletor.android.rfm.R;
import com.evletor.media.JsMediaPlayer;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.core.ThemeColors;

public class NotificationController {

    /**
     * The identity hash in hex is added so that log lines from separate controller instances can
     * be told apart.
     */
    private final String tag = "PlayNotification@" + Integer.toHexString(hashCode());
    private final Context context;
    /**
     * May be null; every use below checks it first.
     */
    private final Service service;

    public NotificationController(Context context, Service service) {
        this.context = context;
        this.service = service;
    }

    /**
     * Removes the notification with the given id. When a service is attached, stopForeground(true)
     * also drops the service's own foreground notification.
     */
    public void cancel(int pausedId) {
        NotificationHelper.cancelNotification(context, pausedId);
        if (service != null) {
            service.stopForeground(true);
        }
    }

    /**
     * A null state still uses the playing look (media icon, state true) but posts under pausedId,
     * so postNotification takes the service out of foreground. A mime type that does not normalize
     * to "audio" or "video" posts nothing.
     */
    public void update(NotificationParams info) {
        if (info.state == null) {
            switch (MimeTypes.normalizeMimeType(info.mime)) {
            case "audio":
                postNotification(info, R.drawable.ic_noti_audio, R.drawable.ic_icon_audio_w,
                        info.pausedId, true);
                break;

            case "video":
                postNotification(info, R.drawable.ic_noti_video, R.drawable.ic_icon_video_w,
                        info.pausedId, true);
                break;
            }

        } else {
            // CREATED and PLAYING post under playingId with a pause button. ERROR, STOPPED and
            // PAUSED post under pausedId with the paused icon and a play button. Any state not
            // listed here posts nothing.
            switch (info.state) {
            case CREATED:
            case PLAYING:
                switch (MimeTypes.normalizeMimeType(info.mime)) {
                case "audio":
                    postNotification(info, R.drawable.ic_noti_audio, R.drawable.ic_icon_audio_w,
                            info.playingId, true);
                    break;

                case "video":
                    postNotification(info, R.drawable.ic_noti_video, R.drawable.ic_icon_video_w,
                            info.playingId, true);
                    break;
                }
                break;
            case ERROR:
            case STOPPED:
            case PAUSED:
                switch (MimeTypes.normalizeMimeType(info.mime)) {
                case "audio":
                    postNotification(info, R.drawable.ic_noti_paused, R.drawable.ic_icon_audio_w,
                            info.pausedId, false);
                    break;

                case "video":
                    postNotification(info, R.drawable.ic_noti_paused, R.drawable.ic_icon_video_w,
                            info.pausedId, false);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Show media play notification.
     *
     * @param updateId Notification id to use for updating the play info.
     */
    private void postNotification(NotificationParams info, int notiIcon, int defArtwork,
                                  int updateId, boolean state) {
        if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "update " + state + " " + info);

        RemoteViews playViews = createViews(info, R.layout.play_notification, defArtwork, state);
        RemoteViews bigViews;
        // The expanded layout is built only when the caller set expanded and the device is API 16
        // or later; otherwise bigViews stays null and only the compact view is shown.
        if (info.expanded && DeviceInfo.isApi16OrLater()) {
            bigViews = createViews(info, R.layout.play_notification_big, defArtwork, state);
            // image5 and image6 are the extra left and right buttons of the expanded layout, drawn
            // from the caller's icon resources.
            bigViews.setImageViewResource(R.id.image5, info.leftIconRes);
            bigViews.setImageViewResource(R.id.image6, info.rightIconRes);

            // While playing, each extra button gets its broadcast only if an intent was given.
            // While not playing, both buttons are made INVISIBLE rather than GONE, so the layout
            // keeps their space.
            if (state) {
                if (info.leftIntent != null) {
                    // FLAG_UPDATE_CURRENT replaces the extras of a matching existing
                    // PendingIntent, and the separate request codes keep the left and right
                    // buttons from sharing one.
                    bigViews.setOnClickPendingIntent(R.id.image5, PendingIntent.getBroadcast(context,
                            info.leftRequestCode, info.leftIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                if (info.rightIntent != null) {
                    bigViews.setOnClickPendingIntent(R.id.image6, PendingIntent.getBroadcast(context,
                            info.rightRequestCode, info.rightIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            } else {
                bigViews.setViewVisibility(R.id.image5, View.INVISIBLE);
                bigViews.setViewVisibility(R.id.image6, View.INVISIBLE);
            }

        } else {
            bigViews = null;
        }

        // Stays null unless this update is for the playing id, so only playing notifications carry
        // the service along.
        Service removeService = null;
        // pausedId is tested first, so if both ids are equal the update is treated as a paused
        // one.
        if (updateId == info.pausedId) {
            //moving to a non playing item, remove from service.
            if (service != null) {
                service.stopForeground(true);
            }

        } else if (updateId == info.playingId) {
            //clear paused item if the updated item is a playing item
            removeService = service;
            // Removes the paused notification so that a paused and a playing notification are
            // never shown together.
            NotificationHelper.cancelNotification(context, info.pausedId);
        }

        // Without a content intent, tapping the notification body does nothing. Otherwise the tap
        // opens an activity PendingIntent built with contentRequestCode.
        if (info.contentIntent == null) {
            NotificationHelper.showNotification(context, updateId, false, state, notiIcon,
                    null, null, info.title, info.subtitle, playViews, bigViews,
                    null, removeService, "Remote File Manager");

        } else {
            NotificationHelper.showNotification(context, updateId, false, state, notiIcon,
                    null, null, info.title, info.subtitle, playViews, bigViews,
                    PendingIntent.getActivity(context, info.contentRequestCode,
                            info.contentIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                    removeService, "Remote File Manager");
        }
    }

    /**
     * Fills the shared layout slots: text1 to text4 for title, subtitle, artist and album; image1
     * for artwork; image2 and image4 for previous and next; image3 for play or pause. The compact
     * and expanded layouts both use these slot ids.
     */
    private RemoteViews createViews(NotificationParams info, int layoutId, int defArtwork,
                                    boolean state) {
        //image, title, prev, play, next
        RemoteViews playViews = new RemoteViews(context.getPackageName(), layoutId);
        playViews.setTextViewText(R.id.text1, info.title);
        playViews.setTextViewText(R.id.text2, info.subtitle);
        // A null artist or album is shown as an empty string.
        playViews.setTextViewText(R.id.text3, info.artist != null ? info.artist : "");
        playViews.setTextViewText(R.id.text4, info.album != null ? info.album : "");

        if (info.artwork == null) {
            playViews.setImageViewResource(R.id.image1, defArtwork);
        } else {
            playViews.setImageViewBitmap(R.id.image1, info.artwork);
        }

        // When there is no previous or next intent, the button is set to GONE so it collapses out
        // of the row.
        if (info.prevIntent == null) {
            playViews.setViewVisibility(R.id.image2, View.GONE);
        } else {
            playViews.setOnClickPendingIntent(R.id.image2, PendingIntent.getBroadcast(context,
                    info.prevRequestCode, info.prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (info.nextIntent == null) {
            playViews.setViewVisibility(R.id.image4, View.GONE);
        } else {
            playViews.setOnClickPendingIntent(R.id.image4, PendingIntent.getBroadcast(context,
                    info.nextRequestCode, info.nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (state) {
            // RemoteViews cannot call setBackgroundColor directly, so setInt invokes it by method
            // name on the remote view.
            playViews.setInt(R.id.layout, "setBackgroundColor",
                    ThemeColors.getInstance().getPrimaryColor(context));
            playViews.setTextColor(R.id.text1, ThemeColors.getInstance().backgroundWhite);
            playViews.setTextColor(R.id.text2, ThemeColors.getInstance().backgroundWhite);
            playViews.setTextColor(R.id.text3, ThemeColors.getInstance().backgroundWhite);
            playViews.setTextColor(R.id.text4, ThemeColors.getInstance().backgroundWhite);
            // The playing look shows a pause icon, so tapping it sends pauseIntent.
            playViews.setImageViewResource(R.id.image3, R.drawable.ic_icon_pause_w);

            // The play and pause buttons both use playRequestCode; only one of them is wired in
            // any one build.
            if (info.pauseIntent != null) {
                playViews.setOnClickPendingIntent(R.id.image3, PendingIntent.getBroadcast(context,
                        info.playRequestCode, info.pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } else {
            // The non-playing look uses a light grey background with hint-colored text and a play
            // arrow that sends playIntent.
            playViews.setInt(R.id.layout, "setBackgroundColor", ThemeColors.getInstance().lightGrey);
            playViews.setTextColor(R.id.text1, ThemeColors.getInstance().hintTextColor);
            playViews.setTextColor(R.id.text2, ThemeColors.getInstance().hintTextColor);
            playViews.setTextColor(R.id.text3, ThemeColors.getInstance().hintTextColor);
            playViews.setTextColor(R.id.text4, ThemeColors.getInstance().hintTextColor);
            playViews.setImageViewResource(R.id.image3, R.drawable.ic_icon_play_arrow_w);

            if (info.playIntent != null) {
                playViews.setOnClickPendingIntent(R.id.image3, PendingIntent.getBroadcast(context,
                        info.playRequestCode, info.playIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return playViews;
    }


    /**
     * A mutable bundle filled in by the caller for each update; nothing here copies or validates
     * it.
     */
    public static class NotificationParams {
        public Bitmap artwork;
        public String title;
        public String subtitle;
        public String artist;
        public String album;
        /**
         * pausedId and playingId are the two notification ids, and postNotification compares
         * updateId against them to pick the foreground behaviour.
         */
        public int pausedId;
        public int playingId;
        public String mime;
        /**
         * A null state selects the separate branch at the top of update.
         */
        public JsMediaPlayer.PlayerState state;

        public Intent prevIntent;
        public Intent nextIntent;
        public Intent playIntent;
        public Intent pauseIntent;
        public Intent contentIntent;
        //request codes for the pending intents
        public int prevRequestCode;
        public int nextRequestCode;
        public int playRequestCode;
        public int contentRequestCode;
        /**
         * Only has an effect on API 16 or later.
         */
        public boolean expanded;

        public Intent leftIntent;
        public Intent rightIntent;
        public int leftRequestCode;
        public int rightRequestCode;
        public int leftIconRes;
        public int rightIconRes;
        /**
         * Read only by toString.
         */
        public Uri uri;

        @Override
        public String toString() {
            // Prints only state, mime and uri, which is enough to tell updates apart in the
            // verbose log.
            return "Info{" +
                    "state=" + state +
                    ", mime='" + mime + '\'' +
                    ", uri=" + uri +
                    '}';
        }
    }
}
