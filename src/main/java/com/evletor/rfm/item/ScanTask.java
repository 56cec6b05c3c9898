/*
 * Runs a media scan of one file item and carries everything needed to update its view afterwards.
 * ScanCompletedListener reads these package-visible fields when the scan finishes, and they are
 * fixed at construction.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import app.image.loader.BitmapUtils;
import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import com.evletor.rfm.server.StorageManager;

final class ScanTask extends BackgroundTask {
    final FileItem item;
    final Context context;
    final Handler postHandler;
    final ImageView view;
    /**
     * As passed by Item.postScan, this field holds the placeholder icon id and resId holds the
     * tint.
     */
    final int iconColor;
    final int resId;
    final Handler handler;
    final Item.ResultCallback callback;
    ScanTask(FileItem item, Context context, Handler postHandler, final ImageView imageView, int iconColor, int resId, Handler handler, Item.ResultCallback callback) {
        this.item = item;
        this.context = context;
        this.postHandler = postHandler;
        this.view = imageView;
        this.iconColor = iconColor;
        this.resId = resId;
        this.handler = handler;
        this.callback = callback;            }

    @Override
    protected void execute() {
        // вызывается если только не грузится картинка
        item.scanState = FileItem.ScanState.SCANNING;

        StorageManager storageManager = StorageManager.getInstance();
        if (!storageManager.scanFile(context, item.file, item.getTitle(), new ScanCompletedListener(this, storageManager))) {
            // When scanFile returns false, the task itself marks the item cancelled, shows the
            // placeholder and reports through the callback. Later loads then show the placeholder
            // instead of scanning again.
            item.scanState = FileItem.ScanState.CANCELLED;

            if (RemoteLogger.isActive()) RemoteLogger.verbose("Item", "cancelled " + item);
            BitmapUtils.setBitmapOrPlaceholder(view, null, iconColor, resId, handler);
            if (null != callback)
                callback.onResult(null != item.getThumbnail());

        }
    }
}
