/*
 * Calls the owning callback's completion if there is one; a null completion makes the task do
 * nothing.
 */
package com.evletor.rfm.message;

import app.task.BackgroundTask;

class DelayedRunnable extends BackgroundTask {
    final DelayedCallback owner;

    DelayedRunnable(DelayedCallback self) {
        owner = self;
    }

    @Override
    protected void execute() {
        if (owner.completion != null) {
            owner.completion.complete();
        }
    }
}
