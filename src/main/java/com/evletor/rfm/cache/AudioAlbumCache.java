/*
 * Audio variant of the album cache. computeSpace hands the inherited visible list and name map to
 * MediaAlbum.queryAudioAlbums to fill, and takes its return value as the space. The base refresh
 * then splits off hidden albums and calls saveSpace to persist that figure.
 */
package com.evletor.rfm.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evletor.media.MediaAlbum;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.BitmapCache;

public class AudioAlbumCache extends AlbumCache {
    public AudioAlbumCache() {
        super("Audio");
    }

    @Override
    protected void saveSpace(@NonNull Context context) {
        // Writes through setAudioAlbumsSize only when the value changed, and only then empties the shared
        // BitmapCache.
        if (space != PreferenceStore.getInstance().getAudioAlbumsSize(context)) {
            PreferenceStore.getInstance().setAudioAlbumsSize(context, space);
            BitmapCache.getInstance().clear();
        }
    }

    @Override
    protected long computeSpace(@NonNull Context context) {
        return MediaAlbum.queryAudioAlbums(context, visible, visibleByName);
    }
}
