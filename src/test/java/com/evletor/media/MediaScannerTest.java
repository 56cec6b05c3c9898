/*
 * Runs MediaScanner and MediaAlbum queries under Robolectric, with MediaScannerConnectionStandIn
 * as a shadow and MediaStoreStandIn installed. The test scans one folder holding one video, one
 * audio, one image and one text file. It then checks the album and collect queries for each kind,
 * stores a video bookmark, and deletes the image to see it drop out of the image queries.
 */
package com.evletor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.MediaScannerConnectionStandIn;
import standin.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class)
public class MediaScannerTest {
    /**
     * Kinds 0 to 2 pick video, audio and image albums; any other value, here 3, picks file albums.
     * Each call fills fresh lists, so nothing carries over from earlier calls.
     */
    private static List<MediaAlbum> albums(int kind, Context context) {
        List<MediaAlbum> albums = new ArrayList<>();
        Map<String, MediaAlbum> map = new HashMap<>();
        switch (kind) {
            case 0: MediaAlbum.queryVideoAlbums(context, albums, map); break;
            case 1: MediaAlbum.queryAudioAlbums(context, albums, map); break;
            case 2: MediaAlbum.queryImageAlbums(context, albums, map); break;
            default: MediaAlbum.queryFileAlbums(context, albums, map); break;
        }
        return albums;
    }

    @Test
    public void scannedFolderShowsInAlbumsAndDeletedFileDropsOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Installed before anything is scanned or queried.
        MediaStoreStandIn.install();
        File dir = new File(FileUtils.externalStorageDir, "Trip");
        dir.mkdirs();
        List<File> files = new ArrayList<>();
        for (String name : new String[]{"clip.mp4", "song.mp3", "photo.png", "notes.txt"}) {
            File f = new File(dir, name);
            // Each file's content is its own name, so no file is empty.
            FileUtils.writeText(name, f);
            files.add(f);
        }
        // A file that is already gone is dropped, not scanned.
        files.add(new File(dir, "gone.mp3"));

        // scanFileList must still return true, even with the missing gone.mp3 in the list.
        assertTrue(MediaScanner.scanFileList(context, files, true, null));

        // There is one file of each of the three media kinds, so each query must give the single
        // album Trip with a count of 1.
        for (int kind = 0; kind < 3; kind++) {
            List<MediaAlbum> albums = albums(kind, context);
            assertEquals(1, albums.size());
            assertEquals("Trip", albums.get(0).name);
            assertEquals(1, albums.get(0).count);
        }
        List<MediaAlbum> docs = albums(3, context);
        assertEquals(1, docs.size());
        // Only notes.txt lands in the file albums, with the type text/plain.
        assertEquals("text/plain", docs.get(0).mimeType);

        // Each collect call must return exactly the one file of its kind.
        assertEquals(Collections.singletonList(files.get(0)), MediaScanner.collectVideos(context, null, false, new ArrayList<>()));
        assertEquals(Collections.singletonList(files.get(1)), MediaScanner.collectAudio(context, null, false, new ArrayList<>()));
        assertEquals(Collections.singletonList(files.get(3)), MediaScanner.collectFiles(context, null, false, new ArrayList<>()));
        assertEquals(Arrays.asList(files.get(2)), MediaScanner.collectImages(context, null, false, new ArrayList<>()));

        long videoId = MediaScanner.VideoStore.idForFile(context, files.get(0));
        // setBookmark returns 1, and the position 4321 reads back for the same id.
        assertEquals(1, MediaScanner.VideoStore.setBookmark(context, videoId, 4321));
        assertEquals(4321, MediaScanner.VideoStore.getBookmark(context, videoId));

        // The image is deleted with no new scan, yet every image query must drop it, and idForFile
        // must return -1.
        assertTrue(files.get(2).delete());
        assertEquals(0, MediaScanner.collectImages(context, null, false, new ArrayList<>()).size());
        assertEquals(-1, MediaScanner.ImageStore.idForFile(context, files.get(2)));
        assertEquals(0, albums(2, context).size());
    }
}
