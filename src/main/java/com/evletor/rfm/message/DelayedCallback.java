/*
 * When the callback fires, it starts a new thread running a DelayedRunnable, which calls the
 * message's completion.
 */
package com.evletor.rfm.message;

import lib.util.task.Callback;

class DelayedCallback implements Callback {
    final MessageView.Completion completion;

    DelayedCallback(MessageView msg, MessageView.Completion completion) {
        this.completion = completion;
    }

    @Override
    public void run(Object... args) {
        new Thread(new DelayedRunnable(this)).start();
    }
}
