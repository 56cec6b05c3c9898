/*
 * Dialog shown after a media capture that previews the result and then publishes the captured
 * file. showCapture picks the URI from the returned intent, falling back to the one passed in,
 * shows a preview, and branches by type. Images and videos are indexed on a worker thread, while
 * audio is first resolved to a path and possibly renamed. publishFile builds a FileItem with its
 * thumbnail, then on the main handler fills the titles, the image and a tap-to-open action, and
 * reloads the activity. The progress indicator shown for each worker thread is hidden from a
 * finally block through the main handler.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.RemoteLogger;
import lib.common.widget.ProgressIndicator;
import app.task.BackgroundTask;
import app.util.FileUtils;
import app.util.PackageUtils;
import com.evletor.android.rfm.R;
import com.evletor.media.MediaFiles;
import com.evletor.media.MediaScanner;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.FileItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.server.StorageManager;
import com.evletor.rfm.view.storage.StoragePreview;

import java.io.File;

public class CaptureDialog extends EventDialog {
    /**
     * The hex hash code makes the tag differ per instance, so log lines from separate dialogs can
     * be told apart.
     */
    private final String logTag = "DialogCapture@" + Integer.toHexString(hashCode());
    private final ProgressIndicator progress;

    public CaptureDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_capture);
        progress = new ProgressIndicator(findViewById(R.id.jsLayoutProgress), true);
        refreshColor();
    }

    private void setSubtitle(String text) {
        if (text != null) {
            ((TextView) findViewById(R.id.text2)).setText(text);
        }
    }

    private void processFile(final Uri uri, final MainActivity activity) {
        // The URI's path is used directly as a filesystem path.
        final File file = new File(uri.getPath());
        progress.show();
        new Thread(new BackgroundTask() {
            @Override
            protected void execute() {
                try {
                    // The file is published only when updateFileIndex returns true; the finally
                    // block hides progress on every outcome, including an exception.
                    if (StorageManager.getInstance().updateFileIndex(getContext(), file)) {
                        publishFile(file, activity);
                    }
                } finally {
                    hideProgress();
                }
            }
        }).start();
    }

    @Override
    public void refreshColor() {
        findViewById(R.id.layout).setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(getContext()));
    }

    private void hideProgress() {
        // Posted to the main handler because it is called from worker threads.
        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
            @Override
            protected void execute() {
                progress.hide();
            }
        });
    }

    public void showCapture(String type, Intent data, Uri uri, MainActivity activity) {
        // A URI in the result intent wins over the one passed in. For example, data with no URI
        // plus a uri for a saved file keeps that saved file.
        Uri dataUri = data == null ? null : data.getData();
        if (RemoteLogger.isActive()) {
            RemoteLogger.debug(logTag, "capture " + data + " " + dataUri);
        }
        if (dataUri == null) {
            if (RemoteLogger.isActive()) {
                RemoteLogger.debug(logTag, "saved " + uri);
            }
        } else {
            uri = dataUri;
        }
        // With neither URI the dialog is never shown.
        if (uri != null) {
            super.show();
            showPreview(type, data);
            // Any other type still shows the dialog and the preview but starts no processing.
            switch (type) {
                case "image":
                case "video":
                    processFile(uri, activity);
                    break;
                case "audio":
                    processMediaUri(uri, activity);
                    break;
            }
        }
    }

    private void setTitle(String text) {
        if (text != null) {
            ((TextView) findViewById(R.id.text1)).setText(text);
        }
    }

    private void processMediaUri(final Uri uri, final MainActivity activity) {
        String path = MediaScanner.getPathForUri(getContext(), uri);
        if (path != null) {
            final File file = new File(path);
            // Only files directly in the external storage root are renamed into a new audio file
            // on a worker thread. Files elsewhere are published in place on the calling thread.
            if (FileUtils.externalStorageDir.equals(file.getParentFile())) {
                progress.show();
                new Thread(new BackgroundTask() {
                    @Override
                    protected void execute() {
                        try {
                            File scanFile = MediaFiles.createAudioFile(FileUtils.getExtension(file));
                            // If the rename fails, the original file is published instead.
                            if (file.renameTo(scanFile)) {
                                // The renamed file is indexed but published whatever the index
                                // result, unlike processFile.
                                StorageManager.getInstance().updateFileIndex(getContext(), scanFile);
                                publishFile(scanFile, activity);
                            } else {
                                publishFile(file, activity);
                            }
                        } finally {
                            hideProgress();
                        }
                    }
                }).start();
                return;
            }
            publishFile(file, activity);
        }
    }

    private void publishFile(File file, final MainActivity activity) {
        // Runs on the caller's thread, worker or main, so the thumbnail is loaded here before
        // anything is posted to the UI.
        final FileItem item = new FileItem(getContext(), file, false, true);
        FileItem.loadThumbnail(getContext(), item, null);
        if (RemoteLogger.isActive()) {
            RemoteLogger.debug(logTag, "set " + item);
        }
        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
            @Override
            protected void execute() {
                setSubtitle(item.getDisplayName());
                setTitle(item.typeLabel);
                showBitmap(item.thumbnail);
                bindOpenAction(item, activity);
                activity.reload();
            }
        });
        // The event is tracked right away, not after the posted UI work runs.
        PromptManager.getInstance().trackEvent("file", "capture", "capture=" + item.getDescription(), null);
    }

    private void showPreview(String type, Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // A bitmap under the "data" extra is used as the preview; otherwise a per-type
                // icon is shown.
                Bitmap bitmap = (Bitmap) bundle.get("data");
                if (bitmap != null) {
                    showBitmap(bitmap);
                    return;
                }
            }
        }
        // Unknown types leave the image view as it is.
        switch (type) {
            case "image":
                showIcon(R.drawable.ic_icon_image);
                break;
            case "video":
                showIcon(R.drawable.ic_icon_video);
                break;
            case "audio":
                showIcon(R.drawable.ic_icon_audio);
                break;
        }
    }

    private void showIcon(int resource) {
        // Zero means no resource and is skipped.
        if (resource != 0) {
            ((ImageView) findViewById(R.id.image1)).setImageResource(resource);
        }
    }

    private void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            ((ImageView) findViewById(R.id.image1)).setImageBitmap(bitmap);
        }
    }

    private void bindOpenAction(final Item item, final MainActivity activity) {
        findViewById(R.id.image1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getProgressView().show();
                // The progress view is hidden here only when no app can open the item; otherwise
                // it is left shown.
                if (!PackageUtils.startActivityIfResolvable(getContext(), new Intent(Intent.ACTION_VIEW).
                        setDataAndType(item.uri, item.getTitle()).putExtra("extra_rfm", true))) {
                    StoragePreview.showNoAppDialog(getContext());
                    activity.getProgressView().hide();
                }
            }
        });
    }
}
