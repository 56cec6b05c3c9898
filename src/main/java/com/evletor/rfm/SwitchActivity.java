/*
 * Shows a SwitchDialog built from the launching intent and lives only as long as that dialog:
 * dismissing it finishes the activity, and so does onStop.
 */
package com.evletor.rfm;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.logging.RemoteLogger;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.view.dialog.SwitchDialog;

//
// 전환알림활동.
//
public class SwitchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PromptManager.getInstance().init(this);
        RemoteLogger.start(this);
        final Dialog dialog = new SwitchDialog(this, getIntent());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            //* 대화창이 닫길때 활동을 끝낸다.
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RemoteLogger.stop(this);
    }

    /**
     * Finishing on stop means the dialog is not restored when the user comes back; a new launch
     * shows a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }
}
