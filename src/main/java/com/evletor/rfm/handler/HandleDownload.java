/*
 * Serves downloads of a client selection in two requests. A "ds" request parses the selection,
 * expands it into single file items and stores them, together with the folder path, under a fresh
 * key that is returned as JSON. A "dr" request looks up that key and streams one file directly, or
 * several as a zip archive, and then drops the key. The two maps are filled together and emptied
 * together, so a key counts only while both hold it.
 */
package com.evletor.rfm.handler;

import android.content.Context;
import android.util.JsonWriter;

import app.http.HttpUtil;
import app.logging.RemoteLogger;
import app.util.FileUtils;
import app.util.ZipUtils;

import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.item.AlbumItem;
import com.evletor.rfm.item.FileItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.server.RequestInfo;
import com.evletor.rfm.server.StorageManager;
import com.evletor.rfm.json.JsonFile;
import com.evletor.rfm.json.Report;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 ** Downloads take two requests: "ds" stores the selection under a key
 ** that is sent back, "dr" serves the stored selection for that key
 **
 */

public class HandleDownload
{
    private final String tag = "HandleDownload@"+ Integer.toHexString(hashCode());

    /**
     * Both maps use the key made in storePending: one holds the folder path the selection came
     * from, the other the files to send.
     */
    final private Map<String, String> pendingNames = new HashMap<>();
    final private Map<String, List<Item>> pendingItems = new HashMap<>();

    private int runPending(final Context context, final RequestInfo ri)
    {
        final String key = ri.getParam("k");

        // A missing or already used key yields 0, which handle turns into a 404.
        if (!pendingNames.containsKey(key) || !pendingItems.containsKey(key))
            return 0;

        final String name = pendingNames.get(key);
        final List<Item> items = pendingItems.get(key);
        final int size = items.size();

        // A single item is streamed as itself under its entryFileName, with no archive.
        if (1 == size)
        {
            try
            {
                Item item = items.get(0);

                if (RemoteLogger.isActive())
                    RemoteLogger.verbose(tag, "run: " + key + " " + name + " " + item);

                HttpUtil.serveStream(context, ri.getHttpContext(), ri.getRequest(), ri.getResponse(), item.getFile(),  entryFileName(item), null);
            }
            finally
            {
                // Cleanup runs in finally, so the key is gone even if serving fails.
                items.clear();
                pendingNames.remove(key);
                pendingItems.remove(key);
            }
        }
        else if (1 < size)
        {
            // Several items are sent as one zip named after the entry at the stored path plus
            // .zip.
            final Item entry = StorageManager.getInstance().openEntry(context, name, false, false);

            if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "run: "+key+" "+name+" "+entry);
            // The archive is written inside the callback, so the items and key stay stored until
            // writeTo runs.
            HttpUtil.serveStream(context, ri.getHttpContext(), ri.getRequest(), ri.getResponse(), null, entry.getName()+".zip", new HttpUtil.ContentWriter()
            {
                @Override
                public void writeTo(final OutputStream outputStream)
                {
                    List<ZipUtils.ZipItem> entries = new ArrayList<>();
                    try
                    {
                        collectEntries(entry, items, entries);
                        ZipUtils.zipStream(entries, outputStream, null);
                    }
                    finally
                    {
                        // the pending download is released only once the archive has been written
                        entries.clear();
                        items.clear();
                        pendingNames.remove(key);
                        pendingItems.remove(key);
                    }
                }
            });
        }
        else if (RemoteLogger.isActive())
            RemoteLogger.warn(tag, "zero run: "+key+" "+name);

        // Returns the number of stored items for the key, not the number of bytes sent.
        return size;
    }

    public void handle(final Context context, final RequestInfo ri)
    {
        final String action = ri.getParam("a");

        // Stays true, and so gives a 404, unless ds stored at least one item or dr found a pending
        // key.
        boolean notFound = true;
        switch (action)
        {
            case "ds":
                final Report report = new Report(new JsonFile(context));
                try
                {
                    report.fromJson(ri.getParam("j"));
                    if (setItems(context, ri, report) > 0)
                    {
                        notFound = false;
                        PromptManager.getInstance().trackEvent("file", "download", null, null);
                    }
                }
                finally
                {
                    // The parsed report is reset in every case; setItems has already copied the
                    // resolved items into a list of its own.
                    report.reset();
                }
                break;

            case "dr":
                if (runPending(context, ri) > 0)
                    notFound = false;
                break;
        }

        if (notFound)
            ri.getResponse().setStatusCode(404);
    }

    private String entryFileName(final Item entry)
    {
        // Appends .apk only for APK entries: an entry named Maps becomes Maps.apk, any other kind
        // keeps its name.
        return entry.getName()+(entry.kind == Item.ItemKind.APK ? ".apk": "");
    }

    private void collectEntries(final Item entry, final List<Item> items, final List<ZipUtils.ZipItem> zipItems)
    {
        // The kind of the stored path decides the names inside the archive; any kind but MENU,
        // ALBUM or FILE adds nothing.
        switch (entry.kind)
        {
            case MENU:
            case ALBUM:
                for (Item item: items)
                    zipItems.add(new ZipUtils.ZipItem(entryFileName(item), item.getFile()));
                break;

            case FILE:
                for (Item item: items)
                    zipItems.add(new ZipUtils.ZipItem(item.getPath().substring(entry.getPath().length()), item.getFile()));
                break;

            default:
                break;
        }
    }

    private int setItems(final Context context, final RequestInfo ri, final Report report)
    {
        if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "set: "+report.file.path);

        StorageManager sm = StorageManager.getInstance();
        List<File> files = new ArrayList<>();
        List<Item> items = new ArrayList<>();
        final JsonFile jf = report.file;
        final String name = jf.path;
        try
        {
            for (final Item item: jf.items)
            {
                if (!item.hidden)
                    continue;
                // Each item with the hidden flag set is resolved to an entry, whose kind decides
                // how it expands into files.
                Item entry = sm.resolveEntry(context, name, item, false, false);
                switch (entry.kind)
                {
                    case APK:
                        items.add(entry);
                        break;

                    case ALBUM:
                        // An album expands to the files matching its bucket id and type.
                        sm.filterFilesByType(context, files, ((AlbumItem) entry).bucket.id, ((AlbumItem) entry).bucket.type);
                        for (File file : files)
                            items.add(new FileItem(context, file, false, false));
                        files.clear();
                        break;

                    case FILE:
                        File file = sm.getFileForEntry(context, name, entry);
                        // A folder is expanded through collectFiles; a single file is taken as it
                        // is.
                        if (file.isDirectory())
                            FileUtils.collectFiles(files, file, true, true, true, true);
                        else
                            files.add(file);
                        for (File other : files)
                            items.add(new FileItem(context, other, false, false));
                        // files is reused for every item, so it is emptied once its contents are
                        // wrapped.
                        files.clear();
                        break;

                    default:
                        if (RemoteLogger.isActive()) RemoteLogger.warn(tag, "unexpected item: " + name + " " + entry);
                }

                // When the selection size is 1, the loop ends after the first item that passes the
                // hidden check.
                if (1 == jf.size)
                    break;
            }
        }
        finally
        {
            files.clear();
        }

        // When no files were found nothing is stored and 0 is returned, so the client gets a 404.
        if (items.size() > 0)
            return storePending(ri, name, items);
        else if (RemoteLogger.isActive())
            RemoteLogger.warn(tag, "zero set: "+name);

        return 0;
    }

    private int storePending(final RequestInfo ri, final String name, final List<Item> items)
    {
        // The key joins the current time in milliseconds with a random int, which may be negative:
        // 123456 and -42 give 123456-42.
        final String key = ""+System.currentTimeMillis()+new SecureRandom().nextInt();

        // The key is written to the response first; the two puts below then make it usable for a
        // later dr request.
        HttpUtil.serveString(ri.getHttpContext(), ri.getResponse(), buildJsonKey(key), "application/json",  "UTF-8");

        pendingNames.put(key, name);
        pendingItems.put(key, items);

        if (RemoteLogger.isActive())
            RemoteLogger.verbose(tag, "put "+key+" "+name+" "+items.size());

        return items.size();
    }

    @SneakyThrows
    private String buildJsonKey(final String key)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(baos, "UTF-8"));
        // Output is indented while remote logging is active and compact otherwise.
        jsonWriter.setIndent(RemoteLogger.isActive() ? "    " : "");
        try
        {
            jsonWriter.beginObject();
            jsonWriter.name("key").value(key);
            jsonWriter.endObject();
        }
        finally
        {
            // Closing flushes the writer into baos, which has to happen before baos is read below.
            try {jsonWriter.close();} catch (IOException e) {RemoteLogger.verbose(tag, e);}
        }
        return IntentActions.decodeIfEnabled(baos.toString());
    }
}
