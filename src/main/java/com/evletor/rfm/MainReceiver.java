package com.evletor.rfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.logging.RemoteLogger;

import com.evletor.rfm.core.Navigator;

/**
 * The app's one broadcast receiver. Declared in the manifest it is the explicit target of the
 * notification and widget buttons, and hands each of them to the service that handles it. Created
 * with new and registered for system actions, it passes what it receives to its callback.
 */
public class MainReceiver extends BroadcastReceiver {
    private final String logTag = "MainReceiver@" + Integer.toHexString(hashCode());
    private ReceiverCallback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onReceive: " + intent);
        switch (intent.getAction() != null ? intent.getAction() : "") {
            case "com.evletor.android.rfm.PLAYER_NOTIFICATION_EVENT":
                context.startService(new Intent(intent).setClass(context, Navigator.getPlayerServiceClass()));
                break;
            case "com.evletor.android.rfm.POPUP_NOTIFICATION_EVENT":
                context.startService(new Intent(intent).setClass(context, Navigator.getPopupServiceClass()));
                break;
            case "com.evletor.android.rfm.SERVER_NOTIFICATION_EVENT":
            case "com.evletor.android.rfm.WIDGET_EVENT":
                context.startService(new Intent(intent).setClass(context, Navigator.getServerServiceClass()));
                break;
            default:
                if (callback != null) {
                    callback.onReceive(context, intent);
                }
                break;
        }
    }

    public void addListener(ReceiverCallback callback) {
        this.callback = callback;
    }

    /**
     * Each call adds one action; unregister drops them all.
     */
    public void register(Context context, String action) {
        context.registerReceiver(this, new IntentFilter(action));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public interface ReceiverCallback {
        void onReceive(Context context, Intent intent);
    }
}
