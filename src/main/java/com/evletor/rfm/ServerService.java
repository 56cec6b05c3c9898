/*
 * Runs while the local server host is in use, holding a Wi-Fi lock and a wake lock from onCreate
 * to onDestroy and keeping the server notification and widget flag current. Start intents for
 * connect, notification and widget toggles are rebroadcast locally to serverReceiver. That
 * receiver, which also takes server, check and color broadcasts, runs handleServerEvent as a
 * background task. A toggle either closes an open host or posts a ServerStartTask, whose setup
 * scan callback then opens the host. When the host closes or fails, and after a sticky restart,
 * stopIfIdle ends the service if the host is not open.
 */
package com.evletor.rfm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import app.logging.AppInfo;
import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import com.evletor.rfm.MainReceiver.ReceiverCallback;
import app.usage.UsageTracker;
import app.util.WakeLockHolder;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.Navigator;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.FavoriteManager;
import com.evletor.rfm.item.ScanIndex;
import com.evletor.rfm.item.ShareRepository;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.server.LocalHost;

//
// 서버알림처리서비스.
//
public class ServerService extends Service {
    /**
     * The instance hash in hexadecimal tells apart log lines from successive service instances.
     */
    private final String logTag = "ServerService@" + Integer.toHexString(hashCode());
    /**
     * This receives the battery and connectivity broadcasts registered in onCreate and passes them
     * to handleSystemEvent.
     */
    private final MainReceiver systemEventReceiver = Navigator.newMainReceiver();

    // 브로드케스트수신기.
    private final BroadcastReceiver serverReceiver = new BroadcastReceiver() {
        //* 이 수신기는 서버기동시 알림현시/해제를 위해 쓰이는 수신기이다.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            //* 처리를 백그라운드작업으로 스케쥴한다.
            AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {
                // Server events are handled on the handler from getHandler(0), not inside
                // onReceive; context and intent are final so the task can use them later.
                @Override
                protected void execute() {
                    handleServerEvent(context, intent);
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The widget and the notification may start this service before any screen has run.
        if (AppInfo.getPackageInfo() == null) {
            // AppInfo is set up only when package info is still missing, so a start after a screen
            // has already run leaves it as it is.
            AppInfo.init(getApplicationContext(), AppInfo.getLogTag(), false, false);
        }

        PromptManager.getInstance().init(this);
        RemoteLogger.start(this);
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onCreate");
        // 자료수집활동시작
        UsageTracker.getInstance().startSession(this, "v0host");
        // 시스템사건통보기를 등록한다.
        systemEventReceiver.addListener(new ReceiverCallback() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSystemEvent(context, intent);
            }
        });
        // The listener is added before registering, so no battery or connectivity event arrives
        // without a handler.
        systemEventReceiver.register(this, Intent.ACTION_BATTERY_CHANGED);
        systemEventReceiver.register(this, ConnectivityManager.CONNECTIVITY_ACTION);
        //* 서버수신기를 등록한다.
        LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, new IntentFilter("com.evletor.android.rfm.SERVER_EVENT"));
        // All six local actions post handleServerEvent; only CONNECT, SERVER_NOTIFICATION and
        // WIDGET can also come in through onStartCommand.
        LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, new IntentFilter("com.evletor.android.rfm.CONNECT_EVENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, new IntentFilter("com.evletor.android.rfm.SERVER_NOTIFICATION_EVENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, new IntentFilter("com.evletor.android.rfm.WIDGET_EVENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, new IntentFilter("com.evletor.android.rfm.CHECK_EVENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, new IntentFilter("com.evletor.android.rfm.COLOR_EVENT"));
        // Both locks are held for the whole life of the service and released in onDestroy.
        WakeLockHolder.getInstance(this).acquireWifi();
        WakeLockHolder.getInstance(this).acquireWakeLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onDestroy");
        // 사용현황보고를 등록한다.
        UsageTracker.getInstance().stopSession(this, "v0host", new UsageTracker.Reporter() {
            // The session's usage time is reported through trackEvent with a label joined from
            // category and action; for example, category "host" and action "open" give
            // "host_open".
            @Override
            public void report(String category, String action, long time) {
                PromptManager.getInstance().trackEvent(category, action, category + "_" + action, Long.valueOf(time));
            }
        });
        WakeLockHolder.getInstance(this).releaseWifi();
        WakeLockHolder.getInstance(this).releaseWakeLock();
        //* 서버수신기를 해지한다.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serverReceiver);
        //* 사건통보기를 해지한다.
        systemEventReceiver.unregister(this);
        //* 기록했던 자료들을 해제한다.
        FavoriteManager.getInstance().clear();
        // The favorites, share and scan data are emptied when the service ends.
        ShareRepository.getInstance().reset();
        ScanIndex.getInstance().clear();
        //* 오유통보기를 해지한다.
        RemoteLogger.stop(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (RemoteLogger.isActive())
            RemoteLogger.verbose(logTag, "onStartCommand: " + flags + " " + startId + " " + intent);
        if (intent == null) {
            // A null intent means the system recreated this sticky service. A running flag left
            // set is cleared, and the notification and widget flag are redrawn with false.
            boolean opened = PreferenceStore.getInstance().isServerRunning(this);
            if (RemoteLogger.isActive()) RemoteLogger.warn(logTag, "restarted host=" + opened);
            if (opened) {
                PreferenceStore.getInstance().setServerRunning(this, false);
                ServerNotification.getInstance().updateNotification(this, this, false);
                Navigator.applyFlag(this, false);
            }
            // 봉사기가 중지되여 있으면 서비스를 페기한다.
            stopIfIdle();
        } else {
            // A null action maps to "", which matches no case and is logged as unexpected; so are
            // SERVER_EVENT, CHECK_EVENT and COLOR_EVENT start intents.
            switch (intent.getAction() != null ? intent.getAction() : "") {
                case "com.evletor.android.rfm.CONNECT_EVENT":
                case "com.evletor.android.rfm.SERVER_NOTIFICATION_EVENT":
                case "com.evletor.android.rfm.WIDGET_EVENT":
                    //* 명령을 해당 수신기로 배포한다.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                default:
                    if (RemoteLogger.isActive()) RemoteLogger.warn(logTag, "unexpected " + intent);
            }
        }
        // START_STICKY makes the system recreate the service after a kill, with the null intent
        // handled above.
        return Service.START_STICKY;
    }

    // 텅크개방/페쇄사건처리, 팝업통보들을 처리한다.
    private void handleServerEvent(Context context, Intent intent) {
        // Each broadcast action wraps a sub-action read from the intent; sub-actions not listed
        // under it have no effect.
        switch (intent.getAction() != null ? intent.getAction() : "") {
            case "com.evletor.android.rfm.SERVER_EVENT":
                switch (IntentActions.ServerEvent.fromIntent(intent)) {
                    case LOCALHOST_OPEN:
                        // On open, the notification and flag are redrawn with false, replacing the
                        // waiting state that startLocalhostFrom set with true.
                        ServerNotification.getInstance().updateNotification(context, this, false);
                        Navigator.applyFlag(context, false);
                        break;
                    case LOCALHOST_CLOSED:
                    case LOCALHOST_ERROR:
                        ServerNotification.getInstance().updateNotification(context, this, false);
                        Navigator.applyFlag(context, false);
                        // The idle check runs one second later and reads isOpen at that time, so a
                        // host reopened within that second keeps the service alive.
                        AppLauncher.getInstance().getHandler(0).postDelayed(new BackgroundTask() {
                            @Override
                            protected void execute() {
                                stopIfIdle();
                            }
                        }, 1000);
                        break;
                }
                break;
            case "com.evletor.android.rfm.CONNECT_EVENT":
                switch (IntentActions.WidgetToggleAction.fromIntent(intent)) {
                    case TOGGLE_LOCALHOST:
                        startLocalhostFrom("app");
                        break;
                }
                break;
            case "com.evletor.android.rfm.SERVER_NOTIFICATION_EVENT":
                switch (IntentActions.PopupToggleAction.fromIntent(intent)) {
                    case TOGGLE_LOCALHOST:
                        startLocalhostFrom("notification");
                        break;
                }
                break;
            case "com.evletor.android.rfm.WIDGET_EVENT":
                switch (IntentActions.MainToggleAction.fromIntent(intent)) {
                    case TOGGLE_LOCALHOST:
                        startLocalhostFrom("widget");
                        break;
                }
                break;
            case "com.evletor.android.rfm.CHECK_EVENT":
                switch (IntentActions.ServerColorAction.fromIntent(intent)) {
                    case TOGGLE_LOCALHOST:
                        // CHECK_EVENT can carry either a toggle, passed on as coming from "web",
                        // or a color update.
                        startLocalhostFrom("web");
                        break;
                    case UPDATE_COLOR:
                        refreshServer();
                        break;
                }
                break;
            case "com.evletor.android.rfm.COLOR_EVENT":
                switch (IntentActions.ColorUpdateAction.fromIntent(intent)) {
                    case UPDATE_COLOR:
                        refreshServer();
                        break;
                }
                break;
        }
    }

    /**
     * Static, so it uses only the given context and the MainController singleton. Losing the IP
     * address while the host is open closes it with source "connectivity"; any other connectivity
     * change only refreshes the widget flag. Power and battery intents are passed to
     * MainController.
     */
    public static void handleSystemEvent(Context context, Intent intent) {
        switch (intent.getAction() != null ? intent.getAction() : "") {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                LocalHost host = MainController.getInstance().getNotifier();
                if (host.getIpAddress(context) == null && host.isOpen())
                    host.close(context, "connectivity");
                else
                    //* WIFI개방/페쇄시 알림바가현시를 갱신한다.
                    Navigator.applyFlag(context, false);
                break;
            case Intent.ACTION_POWER_CONNECTED:
                MainController.getInstance().onPowerIntent(context, intent);
                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                MainController.getInstance().onTickIntent(context, intent);
                break;
            case Intent.ACTION_BATTERY_CHANGED:
                MainController.getInstance().updateBatteryState(context, intent);
                break;
        }
    }

    /**
     * With no IP address or an empty password, a LOCALHOST_CLOSED event is broadcast, which
     * refreshes the notification and may stop the service. Otherwise an open host is closed and a
     * closed one is started.
     */
    private void startLocalhostFrom(String source) {
        LocalHost host = MainController.getInstance().getNotifier();
        // Example: with an IP address, a non-empty password hash and a closed host, control
        // reaches the last branch, which shows the waiting state before ServerStartTask is posted.
        if (host.getIpAddress(this) == null || PreferenceStore.getInstance().getPasswordHash(this).isEmpty())
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.evletor.android.rfm.SERVER_EVENT").
                    putExtra(IntentActions.ServerEvent.getExtraName(), IntentActions.ServerEvent.LOCALHOST_CLOSED));
        else if (host.isOpen())
            host.close(this, source);
        else {
            // The notification and the widgets wait until the host has opened or failed.
            ServerNotification.getInstance().updateNotification(this, this, true);
            Navigator.applyFlag(this, true);
            // 동기화후 기동한다.
            AppLauncher.getInstance().getHandler(0).post(new ServerStartTask(this, host, source));
        }
    }
    /**
     * Redraws the notification and widget flag only while the host is open; with a closed host,
     * nothing is redrawn.
     */
    private void refreshServer() {
        LocalHost host = MainController.getInstance().getNotifier();
        if (host.isOpen()) {
            ServerNotification.getInstance().updateNotification(this, this, false);
            Navigator.applyFlag(this, false);
        }
    }
    /**
     * Stops the service only when the host is not open, so a running server keeps it alive.
     */
    private void stopIfIdle() {
        if (!MainController.getInstance().getNotifier().isOpen())
            stopSelf();
    }
}
