package com.evletor.rfm.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evletor.media.MediaAlbum;
import com.evletor.rfm.core.PreferenceStore;

public class ImageAlbumCache extends AlbumCache {
    public ImageAlbumCache() {
        super("Image");
    }

    @Override
    protected void saveSpace(@NonNull Context context) {
        // Stored via setImageAlbumsSize, and only when it differs from the saved value, to avoid
        // redundant preference writes.
        if (space != PreferenceStore.getInstance().getImageAlbumsSize(context)) {
            PreferenceStore.getInstance().setImageAlbumsSize(context, space);
        }
    }

    @Override
    protected long computeSpace(@NonNull Context context) {
        return MediaAlbum.queryImageAlbums(context, visible, visibleByName);
    }
}
