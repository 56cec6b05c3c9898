/*
 * Base dialog that reacts to app-local broadcasts: debug events, four localhost server events and
 * color-update actions, each dispatched to a hook that subclasses override. refreshColor is the
 * one hook subclasses must implement. The receiver is registered inside setOnDismissListener and
 * unregistered on dismiss, so a subclass receives events only after a dismiss listener has been
 * set.
 */
package com.evletor.rfm.view.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evletor.rfm.core.IntentActions;

public abstract class EventDialog extends Dialog {
    /**
     * One receiver serves all four actions; the action string chooses the handler.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.evletor.android.rfm.DEBUG_EVENT":
                    onDebugEvent(intent);
                    break;
                case "com.evletor.android.rfm.SERVER_EVENT":
                    // Any other server event value is ignored; the four cases fall through to a
                    // single onServerEvent call.
                    switch (IntentActions.ServerEvent.fromIntent(intent)) {
                        case LOCALHOST_OPEN:
                        case LOCALHOST_CLOSED:
                        case LOCALHOST_ERROR:
                        case LOCALHOST_INFO:
                            onServerEvent(intent);
                    }
                    break;
                case "com.evletor.android.rfm.CHECK_EVENT":
                    switch (IntentActions.ServerColorAction.fromIntent(intent)) {
                        case UPDATE_COLOR:
                            refreshColor();
                            break;
                    }
                    break;
                case "com.evletor.android.rfm.COLOR_EVENT":
                    switch (IntentActions.ColorUpdateAction.fromIntent(intent)) {
                        case UPDATE_COLOR:
                            refreshColor();
                            break;
                    }
                    break;
            }
        }
    };

    public EventDialog(Context context) {
        super(context);
    }

    /**
     * Default hooks do nothing, so subclasses override only the events they need.
     */
    public void onDebugEvent(Intent intent) {
    }

    public void onServerEvent(Intent intent) {
    }

    public abstract void refreshColor();

    @Override
    public void setOnDismissListener(final OnDismissListener listener) {
        // The four filters match exactly the actions handled in the switch above.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.evletor.android.rfm.DEBUG_EVENT"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.evletor.android.rfm.SERVER_EVENT"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.evletor.android.rfm.CHECK_EVENT"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.evletor.android.rfm.COLOR_EVENT"));
        // The caller's listener is wrapped so the receiver is unregistered before the caller's own
        // dismiss handling runs.
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
                listener.onDismiss(dialog);
            }
        });
    }
}
