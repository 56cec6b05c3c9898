/*
 * Shows the download dialog as the activity's only content: onCreate sets up prompts and logging,
 * then shows the dialog, and dismissing it finishes the activity; onDestroy stops the logger that
 * onCreate started.
 */
package com.evletor.rfm;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.logging.RemoteLogger;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.view.dialog.DownloadDialog;

/**
 * Opened from the download notification. It only hosts the cancel/resume dialog.
 */
public class DownloadActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PromptManager.getInstance().init(this);
        RemoteLogger.start(this);
        final Dialog dialog = new DownloadDialog(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Ends the activity with the dialog, so no empty screen is left behind.
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with RemoteLogger.start in onCreate.
        RemoteLogger.stop(this);
    }
}
