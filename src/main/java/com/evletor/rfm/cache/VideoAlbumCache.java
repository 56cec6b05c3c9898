package com.evletor.rfm.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evletor.media.MediaAlbum;
import com.evletor.rfm.core.PreferenceStore;

public class VideoAlbumCache extends AlbumCache {
    public VideoAlbumCache() {
        super("Video");
    }

    @Override
    protected void saveSpace(@NonNull Context context) {
        // Stored via setVideoAlbumsSize, and only when it differs from the saved value, to avoid
        // redundant preference writes.
        if (space != PreferenceStore.getInstance().getVideoAlbumsSize(context)) {
            PreferenceStore.getInstance().setVideoAlbumsSize(context, space);
        }
    }

    @Override
    protected long computeSpace(@NonNull Context context) {
        return MediaAlbum.queryVideoAlbums(context, visible, visibleByName);
    }
}
