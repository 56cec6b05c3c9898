/*
 * Makes timestamped file paths in the public external storage folders; createAudioFile uses this
 * for the music folder.
 */
package com.evletor.media;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class MediaFiles {
    @SuppressLint("SimpleDateFormat")
    public static String timeStamp() {
        // Gives eight date digits, an underscore, then six time digits, in 24-hour local time.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
    }

    public static File createOutputFile(String prefix, String suffix, String type) {
        File file;
        File dir = Environment.getExternalStoragePublicDirectory(type);
        if (!dir.exists()) {
            // Returns null when the folder cannot be created.
            if (!dir.mkdirs()) {
                return null;
            }
        }
        if (!dir.exists()) {
            dir = Environment.getExternalStoragePublicDirectory(null);
        }
        file = new File(dir, prefix + timeStamp() + suffix);
        if (file.exists()) {
            // If the name already exists within the same second, this adds "_" and a random number
            // from 0 to 999; the new name is not checked again.
            file = new File(dir, prefix + timeStamp() + "_" + new Random().nextInt(1000) + suffix);
        }
        return file;
    }

    public static File createAudioFile(String extension) {
        if (extension == null || extension.isEmpty()) {
            // Defaults to "3gpp", giving names such as "Audio_" + stamp + ".3gpp".
            extension = "3gpp";
        }
        return createOutputFile("Audio_", "." + extension, Environment.DIRECTORY_MUSIC);
    }
}
