/*
 * Runs background playback and its notification. Every control request ends up as a local
 * broadcast, sent either by other components or re-sent from onStartCommand, and commandReceiver
 * posts each one to handler 0 before dispatching it by action. Play commands go to the
 * PlayServiceController's player. Notification events either stop the player or load a new item
 * into the shared PlayerInstance and create it. Changes in PlayerInstance repost the notification,
 * which is built from the current item and shown only when that item is readOnly. After each
 * command or notification event, the controller is asked to stop the service if it is idle.
 */
package com.evletor.rfm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;

import com.evletor.media.JsMediaPlayer;
import com.evletor.media.MediaScanner;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.Navigator;
import com.evletor.rfm.item.FileItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.player.ui.NotificationController;
import com.evletor.rfm.player.ui.PlayServiceController;
import com.evletor.rfm.player.ui.PlaybackInstance;
import com.evletor.rfm.prompts.PromptManager;

import java.io.File;

public class PlayerService extends Service {

    private final String logTag = "PlayerService@" + Integer.toHexString (hashCode ());

    private NotificationController notificationController;
    /**
     * Created in onCreate around the shared PlayerInstance; each handler reaches the player
     * through getPlayer().
     */
    private PlayServiceController playbackController;

    /**
     * Registered in onCreate under six filters. onReceive posts the work to handler 0, and the
     * action switch runs there; a missing action becomes the empty string so the String switch
     * does not throw.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver () {
        @Override public void onReceive (final Context ctx, final Intent intent) {

            AppLauncher.getInstance ().getHandler (0).post (new BackgroundTask () {
                @Override protected void execute () {
                    final String action = intent.getAction () == null ? "" : intent.getAction ();
                    switch (action) {
                    case "com.evletor.android.rfm.PLAYER_COMMAND":
                        handlePlayRequest (intent);
                        break;
                    case "com.evletor.android.rfm.PLAYER_NOTIFICATION_EVENT":
                        handleNotification (intent);
                        break;
                    case "com.evletor.android.rfm.SHOW_PLAYER_NOTIFICATION":
                        showNotification ();
                        break;
                    case "com.evletor.android.rfm.HIDE_PLAYER_NOTIFICATION":
                        hideNotification ();
                        break;
                    case "com.evletor.android.rfm.CHECK_EVENT":
                        // CHECK_EVENT and COLOR_EVENT both repost the notification, but only for
                        // UPDATE_COLOR and only while the current item is playing.
                        switch (IntentActions.ServerColorAction.fromIntent (intent)) {
                        case UPDATE_COLOR:
                            if (playbackController.getPlayer ().isCurrentPlaying ()) {
                                showNotification ();
                            }
                            break;
                        }
                        break;
                    case "com.evletor.android.rfm.COLOR_EVENT":
                        switch (IntentActions.ColorUpdateAction.fromIntent (intent)) {
                        case UPDATE_COLOR:
                            if (playbackController.getPlayer ().isCurrentPlaying ()) {
                                showNotification ();
                            }
                            break;
                        }
                        break;
                    }
                }
            });
        }
    };

    /**
     * Returning null makes the service unbindable, so it is driven only by start commands and
     * broadcasts.
     */
    @Override public IBinder onBind (final Intent intent) {
        return null;
    }

    @Override public void onCreate () {
        super.onCreate ();
        PromptManager.getInstance ().init (this);

        // Started together with the service and stopped in onDestroy.
        RemoteLogger.start (this);

        notificationController = new NotificationController (this, this);
        playbackController = new PlayServiceController (this, PlayerInstance.getInstance (this));

        // Any change in the shared player reposts the notification. onDestroy clears the listener
        // so that PlayerInstance stops calling into this service.
        PlayerInstance.getInstance (this).setListener (new PlaybackInstance.PlayerChangeListener () {
            @Override public void onChanged () {
                showNotification ();
            }
        });
        playbackController.onCreate ();

        LocalBroadcastManager.getInstance (this).registerReceiver (commandReceiver, new IntentFilter ("com.evletor.android.rfm.PLAYER_COMMAND"));

        // Notification-event intents are sent with setDataAndType, and an intent with data matches
        // only a filter that lists its scheme and MIME type.
        final IntentFilter dataFilter = new IntentFilter ("com.evletor.android.rfm.PLAYER_NOTIFICATION_EVENT");
        try {
            dataFilter.addDataScheme ("file");
            dataFilter.addDataScheme ("http");
            dataFilter.addDataScheme ("https");
            dataFilter.addDataScheme ("content");
            dataFilter.addDataType ("video/*");
            dataFilter.addDataType ("audio/*");
            dataFilter.addDataType ("application/ogg");
        } catch (final IntentFilter.MalformedMimeTypeException ex) {
            RemoteLogger.warn (logTag, ex);
        }
        LocalBroadcastManager.getInstance (this).registerReceiver (commandReceiver, dataFilter);
        LocalBroadcastManager.getInstance (this).registerReceiver (commandReceiver, new IntentFilter ("com.evletor.android.rfm.SHOW_PLAYER_NOTIFICATION"));
        LocalBroadcastManager.getInstance (this).registerReceiver (commandReceiver, new IntentFilter ("com.evletor.android.rfm.HIDE_PLAYER_NOTIFICATION"));
        LocalBroadcastManager.getInstance (this).registerReceiver (commandReceiver, new IntentFilter ("com.evletor.android.rfm.CHECK_EVENT"));
        LocalBroadcastManager.getInstance (this).registerReceiver (commandReceiver, new IntentFilter ("com.evletor.android.rfm.COLOR_EVENT"));
    }

    @Override public void onDestroy () {
        super.onDestroy ();

        // A single call removes the receiver from all six filters.
        LocalBroadcastManager.getInstance (this).unregisterReceiver (commandReceiver);
        PlayerInstance.getInstance (this).setListener (null);
        playbackController.onDestroy ();

        RemoteLogger.stop (this);
    }

    @Override public int onStartCommand (final Intent intent, final int flags, final int startId) {
        if (RemoteLogger.isActive ()) {
            RemoteLogger.verbose (logTag, "onStartCommand: " + flags + " " + startId + " " + intent);
        }

        // Android delivers a null intent when it restarts a START_STICKY service after its process
        // was killed, so the controller resumes instead of dispatching anything.
        if (intent == null) {
            playbackController.onRestart ();
        } else {
            final String action = intent.getAction () == null ? "" : intent.getAction ();
            switch (action) {
            case "com.evletor.android.rfm.PLAYER_COMMAND":
            case "com.evletor.android.rfm.PLAYER_NOTIFICATION_EVENT":
                // These two actions are re-sent as local broadcasts, so started requests and
                // broadcast requests take the same path through commandReceiver; any other action
                // is only logged.
                LocalBroadcastManager.getInstance (this).sendBroadcast (intent);
                break;
            default:
                if (RemoteLogger.isActive ()) {
                    RemoteLogger.warn (logTag, "unexpected " + intent);
                }
                break;
            }
        }
        // START_STICKY asks Android to recreate the service after it is killed, which leads to the
        // null-intent path above.
        return START_STICKY;
    }

    private void handleNotification (final Intent intent) {

        final IntentActions.ServiceAction action = IntentActions.ServiceAction.fromIntent (intent);
        if (RemoteLogger.isActive ()) {
            RemoteLogger.verbose (logTag, "onNotification: " + action + " " + intent);
        }
        switch (action) {
        // Stops the player only if something is currently playing.
        case STOP_PLAYING:
            if (playbackController.getPlayer ().isCurrentPlaying ()) {
                playbackController.getPlayer ().executeCommand (JsMediaPlayer.PlayerAction.STOP);
            }
            break;
        case START_PLAYING:
            // The item is rebuilt as PlayerActivity builds it, except that readOnly comes from
            // extra_background alone; it is then loaded into the shared player and the player is
            // created.
            final String path = MediaScanner.getPathForUri (PlayerService.this, intent.getData ());
            Item item;
            if (path == null) {
                item = new FileItem (intent, false, true);
            } else {
                item = new FileItem (PlayerService.this, new File (path), false, true);
            }
            item.readOnly = intent.getBooleanExtra ("extra_background", false);
            item.itemCount = intent.getIntExtra ("extra_notification", 0);
            item.directory = intent.getBooleanExtra ("extra_rfm", false);

            PlayerInstance.getInstance (this).loadItem (item, false);
            playbackController.getPlayer ().executeCommand (JsMediaPlayer.PlayerAction.CREATE);
            break;
        }
        // Runs after either case, and also after an unmatched action, so the service can end once
        // nothing needs it.
        playbackController.stopServiceIfIdle ();
    }

    private void handlePlayRequest (final Intent intent) {

        playbackController.getPlayer ().handleIntent (intent);
        playbackController.stopServiceIfIdle ();
    }

    private void showNotification () {

        final Item item = playbackController.getPlayer ().getCurrentItem ();
        if (RemoteLogger.isActive ()) {
            RemoteLogger.verbose (logTag, "show " + item.itemCount + " " + item.readOnly);
        }
        // Only readOnly items get a notification; for any other item this method does nothing.
        if (item.readOnly) {
            final NotificationController.NotificationParams params = new NotificationController.NotificationParams ();
            params.pausedId = item.itemCount;
            // The IDs and request code are offset from itemCount. An itemCount of 0 gives paused
            // ID 0, playing ID 1 and request code 2.
            params.playingId = params.pausedId + 1;

            params.state = playbackController.getPlayer ().getState ();
            params.uri = item.uri;
            params.mime = item.getTitle ();
            params.title = item.getDisplayName ();
            params.artist = item.typeLabel;
            params.subtitle = item.subtitle;
            params.artwork = item.getThumbnail ();

            // Tapping the notification opens the player activity with the three extras that its
            // onCreate reads back.
            params.contentIntent = new Intent (this, Navigator.getPlayerActivityClass ())
                    .setDataAndType (params.uri, params.mime)
                    .setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra ("extra_background", item.readOnly)
                    .putExtra ("extra_notification", item.itemCount)
                    .putExtra ("extra_rfm", item.directory);
            params.contentRequestCode = item.itemCount + 2;
            params.playRequestCode = item.itemCount + 2;

            // The pause and play intents use the action, ServiceAction extra and extras that
            // handleNotification reads.
            params.pauseIntent = new Intent (this, Navigator.getMainReceiverClass ())
                    .setAction ("com.evletor.android.rfm.PLAYER_NOTIFICATION_EVENT")
                    .setDataAndType (params.uri, params.mime)
                    .putExtra (IntentActions.ServiceAction.getExtraName (), IntentActions.ServiceAction.STOP_PLAYING)
                    .putExtra ("extra_background", item.readOnly)
                    .putExtra ("extra_notification", item.itemCount);
            params.playIntent = new Intent (this, Navigator.getMainReceiverClass ())
                    .setAction ("com.evletor.android.rfm.PLAYER_NOTIFICATION_EVENT")
                    .setDataAndType (params.uri, params.mime)
                    .putExtra (IntentActions.ServiceAction.getExtraName (), IntentActions.ServiceAction.START_PLAYING)
                    .putExtra ("extra_background", item.readOnly)
                    .putExtra ("extra_notification", item.itemCount);

            notificationController.update (params);
        }
    }

    private void hideNotification () {

        // The notification is cancelled by itemCount, which showNotification uses as the paused
        // ID.
        final Item item = playbackController.getPlayer ().getCurrentItem ();
        if (RemoteLogger.isActive ()) {
            RemoteLogger.verbose (logTag, "hide " + item.itemCount);
        }
        notificationController.cancel (item.itemCount);
    }
}
