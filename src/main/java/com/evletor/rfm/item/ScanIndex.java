/*
 * Keeps a database table of paths whose media is checked for scanning. indexStorageDirs and
 * addPath insert rows, and removePath deletes them. scanIndexed loads every row into the shared
 * records list and checks each path on disk. It deletes rows for paths that no longer exist and
 * collects files that MediaScanner should handle. flushTimings then writes any newer directory
 * times back to the table and empties the list. The list is instance state that is only meant to
 * hold data during one scanIndexed call.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.database.Cursor;

import app.logging.RemoteLogger;
import app.usage.DbAdapter;
import app.util.FileUtils;
import com.evletor.media.MediaScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanIndex
{
    /**
     * Standard storage directories. indexStorageDirs skips any of them that does not exist on the
     * device.
     */
    private static final File[] scanDirs = new File[] {
            FileUtils.externalStorageDir,
            FileUtils.documentsDir,
            FileUtils.downloadsDir,
            FileUtils.moviesDir,
            FileUtils.musicDir,
            FileUtils.picturesDir,
            FileUtils.podcastsDir
    };

    private static ScanIndex instance = new ScanIndex();

    /**
     * Created on first use from the application context and then reused for every query.
     */
    private DbAdapter helper;

    /**
     * The log tag includes the instance hash code, so log lines from this index can be told apart.
     */
    private final String tag = "Scans@" + Integer.toHexString(hashCode());

    /**
     * Filled by scanIndexed and emptied by flushTimings at the end of the same call.
     */
    private final List<ScanRecord> records = new ArrayList<>();

    private ScanIndex()
    {
    }

    public static ScanIndex getInstance()
    {
        return instance;
    }

    private DbAdapter getHelper(Context context)
    {
        if (helper == null)
        {
            helper = new DbAdapter(context.getApplicationContext(), new ScanRecord(), true);
        }
        return helper;
    }

    private ScanRecord findRecord(Context context,
                                  String path)
    {
        // Slashes are trimmed before the LIKE query, and only the first matching row is returned.
        // The cursor is closed on every path out of the method.
        path = SideMenu.trimSlashes(path);
        Cursor cursor = getHelper(context).queryLike(ScanRecord.Column.path.name(), path);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst()) return new ScanRecord(cursor);
            }
            finally
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns a new list each time, which is empty when the query returns null or no rows.
     */
    public List<ScanRecord> loadAll(Context context)
    {
        List<ScanRecord> items = new ArrayList<>();

        Cursor cursor = getHelper(context).queryAll();
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        items.add(new ScanRecord(cursor));
                    } while (cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return items;
    }

    public void indexStorageDirs(Context context)
    {
        for (File dir : scanDirs) if (dir.exists()) addPath(context, dir.getPath());
    }

    private boolean isIndexed(Context context,
                              String path)
    {
        ScanRecord record = findRecord(context, path);
        return record != null;
    }

    void addPath(Context context,
                 String path)
    {
        // Duplicates are skipped by first looking the path up through findRecord.
        if (!isIndexed(context, path))
        {
            File file = new File(path);
            // && binds tighter than ||, so any regular file is accepted, but a directory is
            // accepted only when it is not private. A path that does not exist is logged and
            // discarded.
            if (file.isFile() || file.isDirectory() && !FileUtils.isPrivatePath(file))
            {
                getHelper(context).insertEntry(new ScanRecord(file.getPath(), file.lastModified()));
            }
            else if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "discard " + file);
        }
    }

    private void flushTimings(Context context)
    {
        long start = System.currentTimeMillis();

        int cnt = 0;
        for (ScanRecord record : records)
        {
            // temp holds the lastModified value that scanDirectory recorded. For example, with
            // time 1000 and temp 1500 the row is updated to 1500. A temp of 0 means the directory
            // was not scanned, and the row is left alone.
            if (record.item.time < record.item.temp)
            {
                record.item.time = record.item.temp;
                getHelper(context).updateEntry(record);
                cnt++;
            }
        }
        if (RemoteLogger.isActive())
            RemoteLogger.verbose(tag, "Timing update " + cnt + "/" + records.size() +
                    " " + (System.currentTimeMillis() - start) + "ms");
        // Emptied so that the next scanIndexed call starts from fresh rows.
        records.clear();
    }

    void removePath(Context context,
                    String path)
    {
        ScanRecord record = findRecord(context, path);
        if (record != null) getHelper(context).deleteEntry(record);
    }

    /**
     * Adds the files that need scanning to the given list and returns the number of directories it
     * scanned. Passing always=true scans every directory, whatever its recorded time.
     */
    public int scanIndexed(Context context,
                           List<File> files,
                           boolean always)
    {
        long start = System.currentTimeMillis();

        int scanned = 0;
        Cursor cursor = getHelper(context).queryAll();
        if (cursor != null)
        {
            if (RemoteLogger.isActive())
                RemoteLogger.verbose(tag, "Timing query " + cursor.getCount() +
                        " " + (System.currentTimeMillis() - start) +
                        "ms " + always);

            try
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        records.add(new ScanRecord(cursor));
                    } while (cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }
            for (ScanRecord record : records)
            {
                File file = new File(record.item.path);
                if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "file " + file);
                // temp is reset first so that rows which are not scanned in this pass are never
                // written back by flushTimings.
                record.item.temp = 0;
                if (file.exists())
                {
                    if (file.isDirectory())
                    {
                        scanDirectory(context, record, file, files, always);
                        scanned++;
                    }
                    else
                    {
                        if (MediaScanner.isUpToDate(context, file))
                        {
                            // The contains check stops a file that is already in the list from
                            // being added twice.
                            if (!files.contains(file)) files.add(file);
                        }
                    }
                }
                else getHelper(context).deleteEntry(record);
            }
            flushTimings(context);

            if (RemoteLogger.isActive() && 0 < files.size()) RemoteLogger.verbose(tag, "files to scan " + files.size());
        }
        return scanned;
    }

    private void scanDirectory(Context context,
                               ScanRecord record,
                               File container,
                               List<File> files,
                               boolean always)
    {
        // A directory is scanned only when forced or when it changed after the recorded time. For
        // example, with time 1000 and lastModified 1200 it is scanned, and temp becomes 1200.
        if (always || record.item.time < container.lastModified())
        {
            record.item.temp = container.lastModified();
            List<File> items = FileUtils.listFiles(container, false, true, true, true, null);
            try
            {
                MediaScanner.collectUnindexed(context, items, files, always);
            }
            finally
            {
                items.clear();
            }
        }
    }

    public void clear()
    {
    }
}
