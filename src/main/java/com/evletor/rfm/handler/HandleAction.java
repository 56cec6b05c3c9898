/*
 * Carries out file operations asked for by the web client: move, copy, rename and delete of the
 * entries named in a JSON selection, plus toggling the favourite and share state of a path. handle
 * reads the action code from parameter "a", parses parameter "j" into a Report for the four file
 * operations, calls one private method and resets the report afterwards. Each file operation
 * resolves its sources through the StorageManager singleton and checks paths with isInside. It
 * then collects the touched files in lists, hands them to StorageManager.updateFiles, records a
 * tracking event, and logs size and throughput when remote logging is on.
 */
package com.evletor.rfm.handler;

import android.content.Context;

import com.evletor.rfm.item.FavoriteManager;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ShareRepository;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.server.RequestInfo;
import com.evletor.rfm.server.StorageManager;
import com.evletor.rfm.json.JsonFile;
import com.evletor.rfm.json.Report;

import app.logging.RemoteLogger;
import app.util.FileUtils;
import app.util.StringUtils;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 ** Handles actions sent by the web client:
 ** copy, move, rename, delete, favourites and shares
 **
 */

class HandleAction
{
    /**
     * The identity hash in hex keeps log lines of separate instances apart.
     */
    private final String tag = "HandleAction@"+Integer.toHexString(hashCode());

    @SneakyThrows
    public void handle(final Context context, final RequestInfo ri, final String dir) {
        final String action = ri.getParam("a");
        // A request without an action is ignored; an unrecognised action falls through the switch
        // and does nothing.
        if (null == action)
            return;

        if (RemoteLogger.isActive())
            RemoteLogger.verbose(tag, "handle: " + action + " " + dir);

        Report report = null;
        try
        {
            // For m and c, dir is the destination folder; for s and f it is the path being
            // toggled, while rename and delete take their paths from the parsed report.
            switch (action)
            {
                case "m":
                    report = new Report(new JsonFile(context));
                    report.fromJson(ri.getParam("j"));
                    moveItems(context, dir, report);
                    break;
                case "c":
                    report = new Report(new JsonFile(context));
                    report.fromJson(ri.getParam("j"));
                    copyItems(context, dir, report);
                    break;
                case "n":
                    report = new Report(new JsonFile(context));
                    report.fromJson(ri.getParam("j"));
                    renameItem(context, dir, report, ri.getParam("r"));
                    break;
                case "s":
                    toggleShare(context, dir, ri.getParam("k"), ri.getParam("s"));
                    break;
                case "f":
                    toggleFavor(context, dir);
                    break;
                case "r":
                    report = new Report(new JsonFile(context));
                    report.fromJson(ri.getParam("j"));
                    deleteItems(context, report);
                    break;
            }
        }
        finally
        {
            // Only the branches that build a Report leave it non-null, so share and favourite
            // requests skip the reset; the reset also runs when an operation throws.
            if (null != report)
                report.reset();
        }
    }

    @SneakyThrows
    private void moveItems(final Context context, final String dst, final Report report)
    {
        long startTime = System.currentTimeMillis();
        List<File> moved = new ArrayList<>();
        List<File> removed = new ArrayList<>();
        try
        {
            StorageManager sm = StorageManager.getInstance();

            // Only items whose hidden flag is set are moved; the other listed items are passed
            // over.
            for (Item item: report.file.items)
            {
                if (item.hidden)
                {
                    // a section or an album lists files found by their ids, not one folder's files
                    File base = sm.resolveFile(context, report.file.path);
                    // The source is checked against the listed folder and the target against the
                    // destination, so a name that resolves outside either, such as one containing
                    // ../, is logged and skipped rather than moved.
                    File source = sm.getFileForEntry(context, report.file.path, item);
                    File target = sm.resolveFile(context, dst + item.getName());
                    // When dst itself does not resolve, isInside returns false and every item is
                    // skipped.
                    if ((base == null || isInside(base, source)) && isInside(sm.resolveFile(context, dst), target))
                        FileUtils.moveFile(source, target, moved, removed);
                    else
                        RemoteLogger.verbose(tag, "move skipped: " + item.getName());
                }
            }

            // Called once after the loop with every moved and removed file, even when both lists
            // are empty.
            sm.updateFiles(context, moved, removed, true, true, null);

            PromptManager.getInstance().trackEvent("file", "web_move", null, null);

            if (RemoteLogger.isActive())
            {
                long spentTime = System.currentTimeMillis()-startTime;

                long totalSize = 0;
                for (File f: removed)
                    totalSize += f.length();

                // Bytes times 8000 over milliseconds gives bits per second: 2,000,000 bytes in 500
                // ms gives 32,000,000.
                double bitsPerSecond = 8000.0 * totalSize/spentTime;

                RemoteLogger.verbose(tag, "move: "+ StringUtils.formatBytes((double) totalSize, 1000.0, 1, true)+" "+spentTime+"ms "+StringUtils.formatBytes(bitsPerSecond, 1000.0, 0, true)+"ps");
            }
        }
        finally
        {
            moved.clear();
            removed.clear();
        }
    }

    @SneakyThrows
    private void copyItems(final Context context, final String dst, final Report report)
    {
        long startTime = System.currentTimeMillis();
        List<File> copied = new ArrayList<>();
        try
        {
            StorageManager sm = StorageManager.getInstance();

            for (Item item: report.file.items)
            {
                if (!item.hidden)
                    continue;
                // Unlike moveItems, an IOException here is logged for that item and the loop goes
                // on with the next one.
                try
                {
                    // a section or an album lists files found by their ids, not one folder's files
                    File base = sm.resolveFile(context, report.file.path);
                    File source = sm.getFileForEntry(context, report.file.path, item);
                    // The target takes the item's displayName when one is set, otherwise its name.
                    File target = sm.resolveFile(context, dst + (item.displayName == null ? item.getName() : item.displayName));
                    if ((base == null || isInside(base, source)) && isInside(sm.resolveFile(context, dst), target))
                        FileUtils.copyRecursive(source, target, copied);
                    else
                        RemoteLogger.verbose(tag, "copy skipped: " + item.getName());
                }
                catch (IOException e)
                {
                    RemoteLogger.verbose(tag, e.toString());
                }
            }

            // Only the copied list is passed, in the second list slot, with null in the first.
            sm.updateFiles(context, null, copied, true, true, null);

            PromptManager.getInstance().trackEvent("file", "web_copy", null, null);

            if (RemoteLogger.isActive())
            {
                long spentTime = System.currentTimeMillis()-startTime;

                long totalSize = 0;
                for (File f: copied)
                    totalSize += f.length();

                double bitsPerSecond = 8000.0 * totalSize/spentTime;

                RemoteLogger.verbose(tag, "copy: "+ StringUtils.formatBytes((double) totalSize, 1000.0, 1, true)+" "+spentTime+"ms "+StringUtils.formatBytes(bitsPerSecond, 1000.0, 0, true)+"ps");
            }
        }
        finally
        {
            copied.clear();
        }
    }

    @SneakyThrows
    private void deleteItems(final Context context, final Report json)
    {
        long startTime = System.currentTimeMillis();
        List<File> deleted = new ArrayList<>();
        try
        {
            StorageManager sm = StorageManager.getInstance();
            long totalSize = 0;

            // There is no target here, so only the source is checked against the listed folder.
            for (Item item : json.file.items)
            {
                if (item.hidden)
                {
                    // a section or an album lists files found by their ids, not one folder's files
                    File base = sm.resolveFile(context, json.file.path);
                    File source = sm.getFileForEntry(context, json.file.path, item);
                    // The total comes from the return value of deleteRecursive, not from measuring
                    // the deleted list afterwards.
                    if (base == null || isInside(base, source))
                        totalSize += FileUtils.deleteRecursive(source, deleted);
                    else
                        RemoteLogger.verbose(tag, "delete skipped: " + item.getName());
                }
            }

            sm.updateFiles(context, null, deleted, true, true, null);
            PromptManager.getInstance().trackEvent("file", "web_delete", null, null);

            if (RemoteLogger.isActive())
            {
                long spentTime = System.currentTimeMillis()-startTime;
                double bitsPerSecond = 8000.0 * totalSize/spentTime;

                RemoteLogger.verbose(tag, "delete: "+ StringUtils.formatBytes((double) totalSize, 1000.0, 1, true)+" "+spentTime+"ms "+StringUtils.formatBytes(bitsPerSecond, 1000.0, 0, true)+"ps");
            }
        }
        finally
        {
            deleted.clear();
        }
    }

    @SneakyThrows
    private void renameItem(final Context context, final String dir, final Report report, final String name)
    {
        long startTime = System.currentTimeMillis();
        List<File> renamed = new ArrayList<>();
        List<File> updated = new ArrayList<>();
        try
        {
            StorageManager sm = StorageManager.getInstance();

            // only the first selected item is renamed
            for (Item item: report.file.items)
            {
                // The loop stops at the first item with the hidden flag set, whether the rename
                // succeeds, fails or is refused.
                if (item.hidden)
                {
                    File source = sm.getFileForEntry(context, report.file.path, item);
                    // The new name is resolved in the source's own folder, so only the name
                    // changes and the location stays.
                    File target = new File(source.getParentFile(), name);
                    // A name that leads out of the folder, such as ../x, canonicalises outside the
                    // parent and is refused.
                    if (!isInside(source.getParentFile(), target))
                    {
                        RemoteLogger.verbose(tag, "rename skipped: " + name);
                        break;
                    }
                    // The file lists are updated and the event tracked only when moveFile reports
                    // success.
                    if (FileUtils.moveFile(source, target, renamed, updated))
                    {
                        sm.updateFiles(context, renamed, updated, true, false, null);
                        PromptManager.getInstance().trackEvent("file", "web_rename", null, null);
                    }
                    break;
                }
            }

            if (RemoteLogger.isActive())
            {
                long spentTime = System.currentTimeMillis()-startTime;

                long totalSize = 0;
                for (File f: updated)
                    totalSize += f.length();

                double bitsPerSecond = 8000.0 * totalSize/spentTime;

                RemoteLogger.verbose(tag, "rename: "+ StringUtils.formatBytes((double) totalSize, 1000.0, 1, true)+" "+spentTime+"ms "+StringUtils.formatBytes(bitsPerSecond, 1000.0, 0, true)+"ps");
            }
        }
        finally
        {
            renamed.clear();
            updated.clear();
        }
    }

    /**
     * Compares canonical paths, so . and .. segments and symbolic links are resolved before the
     * prefix test; the IOException getCanonicalPath can throw goes up to the caller.
     */
    private static boolean isInside(final File base, final File target) throws IOException
    {
        if (base == null) // a section or an album is no folder to copy or move into
            return false;
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling with a longer name from passing: base /data/a
        // accepts /data/a/x but not /data/ab.
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Removes dir from favourites if it is there, adds it otherwise, and tracks which of the two
     * happened.
     */
    private void toggleFavor(final Context context, final String dir)
    {
        if (FavoriteManager.getInstance().contains(context, dir))
        {
            FavoriteManager.getInstance().removeByPath(context, dir);
            PromptManager.getInstance().trackEvent("file", "web_sub_favor", null, null);
        }
        else
        {
            FavoriteManager.getInstance().add(context, dir);
            PromptManager.getInstance().trackEvent("file", "web_add_favor", null, null);
        }
    }

    /**
     * Toggles the share record for dir; group and name are used only when a new record is added.
     */
    private void toggleShare(final Context context, final String dir, final String group, final String name)
    {
        if (ShareRepository.getInstance().existsByPath(context, dir))
        {
            ShareRepository.getInstance().removePath(context, dir);
            PromptManager.getInstance().trackEvent("file", "web_sub_share", null, null);
        }
        else
        {
            ShareRepository.getInstance().addRecord(context, dir, group, name);
            PromptManager.getInstance().trackEvent("file", "web_add_share", null, null);
        }
    }
}
