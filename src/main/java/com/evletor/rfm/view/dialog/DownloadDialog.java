/*
 * Dialog with cancel and resume buttons whose availability is decided once, at construction, from
 * DownloadManager's counts. An enabled button sends a "cancel" or "resume" extra to
 * DownloadService and dismisses the dialog. A disabled button gets a light gray filter and no
 * listener. The states are not recomputed while the dialog is open.
 */
package com.evletor.rfm.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.DownloadService;
import com.evletor.rfm.download.DownloadManager;

public class DownloadDialog extends Dialog {
    private ImageView cancelButton;

    private ImageView resumeButton;

    public DownloadDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download);

        cancelButton = (ImageView) findViewById(R.id.imageCancel);
        resumeButton = (ImageView) findViewById(R.id.imageResume);

        int total = DownloadManager.getInstance().getDownloads().size();
        int downloaded = DownloadManager.getInstance().getCompletedCount();
        int fullyDownloaded = DownloadManager.getInstance().getFullyDownloadedCount();
        // While some downloads are incomplete, only cancel is offered. Once all are complete but
        // some are not fully downloaded, both are offered; when all are full, neither is. For
        // example, total 5, completed 5 and fully 3 enables both.
        if (downloaded < total) {
            setCancelEnabled(true);
            setResumeEnabled(false);
        } else {
            if (fullyDownloaded < total) {
                setCancelEnabled(true);
                setResumeEnabled(true);
            } else {
                setCancelEnabled(false);
                setResumeEnabled(false);
            }
        }
    }

    private void setCancelEnabled(boolean enabled) {
        if (enabled) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startService(new Intent(getContext(), DownloadService.class).putExtra("cancel", true));
                    dismiss();
                }
            });
        } else {
            // Disabling only tints the button; since no click listener is set, taps do nothing.
            cancelButton.setColorFilter(Color.LTGRAY);
        }
    }

    private void setResumeEnabled(boolean enabled) {
        if (enabled) {
            resumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startService(new Intent(getContext(), DownloadService.class).putExtra("resume", true));
                    dismiss();
                }
            });
        } else {
            resumeButton.setColorFilter(Color.LTGRAY);
        }
    }
}
