package com.evletor.rfm.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evletor.media.MediaAlbum;
import com.evletor.rfm.core.PreferenceStore;

public class FileAlbumCache extends AlbumCache {
    public FileAlbumCache() {
        super("Files");
    }

    @Override
    protected void saveSpace(@NonNull Context context) {
        // Stored via setFileAlbumsSize, and only when it differs from the saved value, to avoid
        // redundant preference writes.
        if (space != PreferenceStore.getInstance().getFileAlbumsSize(context)) {
            PreferenceStore.getInstance().setFileAlbumsSize(context, space);
        }
    }

    @Override
    protected long computeSpace(@NonNull Context context) {
        return MediaAlbum.queryFileAlbums(context, visible, visibleByName);
    }
}
