/*
 * Keeps a media-style notification in step with popup playback and turns notification button
 * presses into player commands. Start intents with POPUP_COMMAND or POPUP_NOTIFICATION_EVENT are
 * rebroadcast locally to popupReceiver. That receiver also takes show, hide, check and color
 * broadcasts, and runs each one as a background task on a handler. Commands go to the player held
 * by playerController. List position, play order and repeat level live in the shared
 * PopupInstance, whose change listener redraws the notification. After each command or
 * notification event, the controller is asked to stop the service if it is idle.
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
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.Navigator;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.PopupList;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.player.ui.NotificationController;
import com.evletor.rfm.player.ui.PlayServiceController;
import com.evletor.rfm.player.ui.PlaybackInstance;
import com.evletor.rfm.player.ui.ReplayControls;
import com.evletor.rfm.prompts.PromptManager;

//
// 팝업재생알림처리서비스.
//
public class PopupService extends Service {
    /**
     * The instance hash in hexadecimal tells apart log lines from successive service instances.
     */
    private final String logTag = "PopupService@" + Integer.toHexString(hashCode());
    private NotificationController notifier;
    private PlayServiceController playerController;

    // 브로드케스트수신기.
    private final BroadcastReceiver popupReceiver = new BroadcastReceiver() {
        // Work is moved out of onReceive onto the handler from getHandler(0). The intent is final
        // so the posted task can still read it when it runs later.
        @Override
        public void onReceive(Context context, final Intent intent) {
            //* 처리를 백그라운드작업으로 스케쥴한다.
            AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {
                @Override
                protected void execute() {
                    String action = intent.getAction();
                    // A null action maps to the empty string, since a switch on a null String
                    // throws NullPointerException; the empty string matches no case, so the intent
                    // is dropped.
                    switch (action != null ? action : "") {
                        case "com.evletor.android.rfm.POPUP_COMMAND":
                            handleCommand(intent);
                            break;
                        case "com.evletor.android.rfm.POPUP_NOTIFICATION_EVENT":
                            handleNotificationEvent(intent);
                            break;
                        case "com.evletor.android.rfm.SHOW_POPUP_NOTIFICATION":
                            showNotification();
                            break;
                        case "com.evletor.android.rfm.HIDE_POPUP_NOTIFICATION":
                            hideNotification();
                            break;
                        case "com.evletor.android.rfm.CHECK_EVENT":
                            // Only an UPDATE_COLOR sub-action does anything, and it only redraws
                            // while the player reports it is playing, so a color update posts no
                            // notification while playback is stopped.
                            switch (IntentActions.ServerColorAction.fromIntent(intent)) {
                                case UPDATE_COLOR:
                                    if (playerController.getPlayer().isCurrentPlaying())
                                        showNotification();
                                    break;
                            }
                            break;
                        case "com.evletor.android.rfm.COLOR_EVENT":
                            // Same handling as CHECK_EVENT, but the sub-action is read through
                            // ColorUpdateAction.
                            switch (IntentActions.ColorUpdateAction.fromIntent(intent)) {
                                case UPDATE_COLOR:
                                    if (playerController.getPlayer().isCurrentPlaying())
                                        showNotification();
                                    break;
                            }
                            break;
                    }
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // PromptManager and RemoteLogger are set up before anything else here, so later steps and
        // the receiver's tasks can log.
        PromptManager.getInstance().init(this);
        RemoteLogger.start(this);
        notifier = new NotificationController(this, this);
        // The controller wraps the shared PopupInstance, and the same instance gets the change
        // listener next, so each player change calls showNotification.
        playerController = new PlayServiceController(this, PopupInstance.getInstance(this));
        PopupInstance.getInstance(this).setListener(new PlaybackInstance.PlayerChangeListener() {
            @Override
            public void onChanged() {
                showNotification();
            }
        });
        // The receiver is registered only after playerController is assigned, because the tasks it
        // posts use that field.
        playerController.onCreate();
        //* 팝업수신기를 등록한다.
        LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver, new IntentFilter("com.evletor.android.rfm.POPUP_COMMAND"));
        // One receiver takes six actions, each through its own filter; all six registrations are
        // removed by the single unregisterReceiver call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver, new IntentFilter("com.evletor.android.rfm.POPUP_NOTIFICATION_EVENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver, new IntentFilter("com.evletor.android.rfm.SHOW_POPUP_NOTIFICATION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver, new IntentFilter("com.evletor.android.rfm.HIDE_POPUP_NOTIFICATION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver, new IntentFilter("com.evletor.android.rfm.CHECK_EVENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver, new IntentFilter("com.evletor.android.rfm.COLOR_EVENT"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //* 팝업수신기를 해지한다.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(popupReceiver);
        // Clearing the listener stops PopupInstance changes from calling showNotification once the
        // controller is being destroyed; resetTimer is called on the shared instance as well.
        PopupInstance.getInstance(this).setListener(null);
        PopupInstance.getInstance(this).resetTimer();
        playerController.onDestroy();
        RemoteLogger.stop(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only by start intents and local
        // broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (RemoteLogger.isActive())
            RemoteLogger.verbose(logTag, "onStartCommand: " + flags + " " + startId + " " + intent);
        // A null intent is what the system passes when it recreates a START_STICKY service after
        // killing it, so the player controller is told to restart instead of a command being
        // handled.
        if (intent == null)
            playerController.onRestart();
        else {
            // Only the two command actions are accepted from start intents. Show, hide, check and
            // color arrive only as local broadcasts, and any other start action is logged and
            // ignored.
            switch (intent.getAction() != null ? intent.getAction() : "") {
                case "com.evletor.android.rfm.POPUP_COMMAND":
                case "com.evletor.android.rfm.POPUP_NOTIFICATION_EVENT":
                    //* 명령을 해당 수신기로 배포한다.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                default:
                    if (RemoteLogger.isActive()) RemoteLogger.warn(logTag, "unexpected " + intent);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent branch above.
        return Service.START_STICKY;
    }

    /**
     * Reads the control action and the PopupList that the button intent carried in extra_list.
     * START_PLAYING loads the list and creates the player. PLAY_NEXT and PLAY_PREVIOUS do the
     * same, but only when stepForward or stepBack returns true. REPEAT and TIMER act only if the
     * list is the one currently playing, so a press on a notification for another list is ignored.
     */
    private void handleNotificationEvent(Intent intent) {
        PopupInstance popup = PopupInstance.getInstance(this);
        IntentActions.PlayerControlAction action = IntentActions.PlayerControlAction.fromIntent(intent);
        PopupList list = (PopupList) intent.getSerializableExtra("extra_list");
        if (RemoteLogger.isActive())
            RemoteLogger.verbose(logTag, "onNotification: " + action + " " + list);
        switch (action) {
            case START_PLAYING:
                popup.playList(list);
                playerController.getPlayer().executeCommand(JsMediaPlayer.PlayerAction.CREATE);
                break;
            case STOP_PLAYING:
                // STOP is sent only while playing, so a second press on the pause button does
                // nothing.
                if (playerController.getPlayer().isCurrentPlaying())
                    playerController.getPlayer().executeCommand(JsMediaPlayer.PlayerAction.STOP);
                break;
            case PLAY_NEXT:
                if (popup.stepForward(list)) {
                    popup.playList(list);
                    playerController.getPlayer().executeCommand(JsMediaPlayer.PlayerAction.CREATE);
                }
                break;
            case PLAY_PREVIOUS:
                if (popup.stepBack(list)) {
                    popup.playList(list);
                    playerController.getPlayer().executeCommand(JsMediaPlayer.PlayerAction.CREATE);
                }
                break;
            case REPEAT:
                if (list.isSameAs(popup.getCurrentList())) {
                    // Steps to the next play mode. Single repeat is on only in SINGLE_REPEAT mode;
                    // refresh applies the change to the running player.
                    playerController.getPlayer().setLooping(popup.nextPlayOrder() == SettingsManager.PlayMode.SINGLE_REPEAT);
                    playerController.getPlayer().notifyState();
                }
                break;
            case TIMER:
                if (list.isSameAs(popup.getCurrentList()))
                    popup.cycleRepeatLevel(false);
                break;
        }
        // This runs after every action, including ones that changed nothing, so a stop press that
        // leaves the player idle can end the service.
        playerController.stopServiceIfIdle();
    }

    private void handleCommand(Intent intent) {
        // Command intents go straight to the player's own intent handling, followed by the same
        // idle check as notification events.
        playerController.getPlayer().handleIntent(intent);
        playerController.stopServiceIfIdle();
    }

    /**
     * The notification is built from the player's current item, whose extras hold its PopupList.
     * Nothing is shown when list.background is false.
     */
    private void showNotification() {
        //* 해당 알림에 대응되는 정보를 현재 재생목록으로부터 추출한다.
        Item item = playerController.getPlayer().getCurrentItem();
        // The list comes from the player's current item rather than from PopupInstance, so the
        // buttons carry the list the player actually holds.
        PopupList list = item.extras;
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "show " + list);
        //* 화면에 띄운다.
        if (list.background) {
            NotificationController.NotificationParams params = new NotificationController.NotificationParams();
            params.title = list.title;
            // The list's eight reserved numbers are its two notification ids and six request
            // codes.
            params.pausedId = list.fore;
            params.playingId = list.back;
            // The state is read from the player each time the notification is built, so each
            // redraw reflects playing or paused.
            params.state = playerController.getPlayer().getState();

            // The album line shows a one-based position: pos 0 in a list of 5 paths gives "1/5",
            // and pos 4 gives "5/5".
            params.album = (list.pos + 1) + "/" + list.paths.length;
            params.uri = item.uri;
            params.mime = item.getTitle();
            params.artist = item.getDisplayName();
            params.subtitle = item.subtitle;
            params.artwork = item.getThumbnail();

            params.contentRequestCode = list.third;
            // Tapping the notification body opens the popup activity with the same list in
            // extra_list.
            params.contentIntent = new Intent(this, Navigator.getPopupActivityClass()).
                    setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP). // 이미 열려져있으면 제기동하지 않는다.
                            putExtra("extra_list", list);
            params.playRequestCode = list.fourth;
            // Each button intent targets the main receiver with POPUP_NOTIFICATION_EVENT, the
            // action that onStartCommand forwards to popupReceiver. It carries its control action
            // plus the list, so handleNotificationEvent can run isSameAs.
            params.pauseIntent = new Intent(this, Navigator.getMainReceiverClass()).
                    setAction("com.evletor.android.rfm.POPUP_NOTIFICATION_EVENT").
                    putExtra(IntentActions.PlayerControlAction.getExtraName(), IntentActions.PlayerControlAction.STOP_PLAYING).
                    putExtra("extra_list", list);
            params.playIntent = new Intent(this, Navigator.getMainReceiverClass()).
                    setAction("com.evletor.android.rfm.POPUP_NOTIFICATION_EVENT").
                    putExtra(IntentActions.PlayerControlAction.getExtraName(), IntentActions.PlayerControlAction.START_PLAYING).
                    putExtra("extra_list", list);
            params.prevIntent = new Intent(this, Navigator.getMainReceiverClass()).
                    setAction("com.evletor.android.rfm.POPUP_NOTIFICATION_EVENT").
                    putExtra(IntentActions.PlayerControlAction.getExtraName(), IntentActions.PlayerControlAction.PLAY_PREVIOUS).
                    putExtra("extra_list", list);
            params.prevRequestCode = list.fifth;
            params.nextIntent = new Intent(this, Navigator.getMainReceiverClass()).
                    setAction("com.evletor.android.rfm.POPUP_NOTIFICATION_EVENT").
                    putExtra(IntentActions.PlayerControlAction.getExtraName(), IntentActions.PlayerControlAction.PLAY_NEXT).
                    putExtra("extra_list", list);
            params.nextRequestCode = list.sixth;
            params.leftIntent = new Intent(this, Navigator.getMainReceiverClass()).
                    setAction("com.evletor.android.rfm.POPUP_NOTIFICATION_EVENT").
                    putExtra(IntentActions.PlayerControlAction.getExtraName(), IntentActions.PlayerControlAction.REPEAT).
                    putExtra("extra_list", list);
            // The left button steps the play order. Its icon comes from the list's own repeat
            // field, while the right button's timer icon comes from the repeat level of the shared
            // PopupInstance.
            params.leftIconRes = ReplayControls.repeatIconResource(list.repeat);
            params.leftRequestCode = list.seventh;
            params.rightIntent = new Intent(this, Navigator.getMainReceiverClass()).
                    setAction("com.evletor.android.rfm.POPUP_NOTIFICATION_EVENT").
                    putExtra(IntentActions.PlayerControlAction.getExtraName(), IntentActions.PlayerControlAction.TIMER).
                    putExtra("extra_list", list);
            params.rightIconRes = ReplayControls.timerIconResource(PopupInstance.getInstance(this).getRepeatLevel());
            params.rightRequestCode = list.eighth;
            params.expanded = true;
            notifier.update(params);
        }
    }

    /**
     * The notification is cancelled by the current list's paused id. One shown under another
     * list's id stays up.
     */
    private void hideNotification() {
        PopupList list = PopupInstance.getInstance(this).getCurrentList();
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "hide " + list);
        notifier.cancel(list.fore);
    }
}
