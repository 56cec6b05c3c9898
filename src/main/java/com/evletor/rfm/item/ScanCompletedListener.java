/*
 * Finishes a ScanTask once the file's media scan reports completion. It refreshes the item from
 * the scan, loads its thumbnail and shows it in the task's view. It then reports through the
 * callback whether a thumbnail exists and adds the file to the storage manager's recent-files
 * history.
 */
package com.evletor.rfm.item;

import android.media.MediaScannerConnection;
import android.net.Uri;

import app.image.loader.BitmapUtils;
import app.logging.RemoteLogger;
import com.evletor.rfm.cache.RecentFilesCache;
import com.evletor.rfm.server.StorageManager;

class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    final ScanTask task;
    final StorageManager storage;
    ScanCompletedListener(ScanTask scanTask, StorageManager storageManager) {
        task = scanTask;
        storage = storageManager;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {

        // scan runs before loadThumbnail, so the thumbnail load works from the refreshed item.
        FileItem.scan(task.context, task.item);
        FileItem.loadThumbnail(task.context, task.item, task.postHandler);
        // Under ScanTask's field mapping, iconColor holds the placeholder id and resId holds the
        // tint.
        BitmapUtils.setBitmapOrPlaceholder(task.view, task.item.getThumbnail(), task.iconColor, task.resId, task.handler);
        if (RemoteLogger.isActive()) RemoteLogger.verbose("Item", "scanned " + task.item);
        if (null != task.callback)
            task.callback.onResult(null != task.item.getThumbnail());

        RecentFilesCache history = storage.getHistory();
        history.addFile(task.context, task.item.getFile());
    }
}
