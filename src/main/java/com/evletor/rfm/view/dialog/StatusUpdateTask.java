/*
 * Task posted by ServerListener that redraws the listener's label from the dialog's current server
 * state.
 */
package com.evletor.rfm.view.dialog;

import app.task.BackgroundTask;

class StatusUpdateTask extends BackgroundTask {
    final ServerListener listener;

    StatusUpdateTask(final ServerListener listener) {
        this.listener = listener;
    }

    @Override
    protected void execute() {
        listener.dialog.updateServerStatus(listener.view);
    }
}
