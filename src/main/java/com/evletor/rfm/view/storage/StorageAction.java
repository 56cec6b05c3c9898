/*
 * Runs file work for the storage screen: rename, zip, unzip, copy, move, delete and export, plus
 * the recursion and overwrite checks that can come before a copy or move. Most operations share
 * one pattern. They read the items from the progress view's listener and do the file work while
 * filling the first half of the progress. They hand old and new files to the storage manager for a
 * media scan that fills the second half. Then they track an event, reload the list only if the
 * current path is unchanged, and in a finally block clear their temporary lists and schedule the
 * view to dismiss after 1000 ms. Progress and reloads are posted through the app's main handler
 * instead of touching views directly.
 */
package com.evletor.rfm.view.storage;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.SystemClock;

import app.task.BackgroundTask;
import app.task.ClipCallback;
import app.logging.RemoteLogger;
import app.util.FileUtils;
import app.util.ShareUtils;
import app.util.ZipUtils;

import com.evletor.android.rfm.R;
import com.evletor.media.MediaScanner;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.message.MessageView;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.server.StorageManager;
import com.evletor.rfm.view.dialog.SelectionDialog;
import com.evletor.rfm.view.dialog.WarningDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles file system actions for the storage screen: copy, move, rename, delete, zip, unzip, export, etc.
 */
public class StorageAction {

    private final MainActivity activity;
    /**
     * The identity hash in hex lets log lines from different instances be told apart.
     */
    private final String logTag = "StorageAction@"+Integer.toHexString(hashCode());

    public StorageAction(MainActivity activity) {

        this.activity = activity;
    }

    /**
     * FileUtils.moveFile fills both lists with the moved paths. Progress, media scan, event and
     * reload follow only when it reports success; on failure the view is still dismissed by the
     * finally block. Exceptions are not caught here.
     */
    public void rename(final MessageView view, final File oldFile, final File newFile) {

        if (RemoteLogger.isActive()) {RemoteLogger.verbose(logTag, "onRename: " + oldFile + " " + newFile);}

        final List<File> oldFiles = new ArrayList<>();
        final List<File> newFiles = new ArrayList<>();

        try {
            // The path is captured before the work and compared afterwards, so a user who has
            // navigated elsewhere in the meantime is not sent back by a reload.
            String prePath = SideMenu.getInstance().getCurrentPath();
            //Rename and collect moved files
            boolean renamed = FileUtils.moveFile(oldFile, newFile, oldFiles, newFiles);
            if (renamed) {
                setProgress(view, 0.5f);
                // Old and new paths go in together. Unlike the other operations, the second flag
                // here is false.
                StorageManager.getInstance().updateFiles(activity, oldFiles, newFiles, true, false, new MediaScanner.ScanProgressListener() {
                    @Override
                    public void onScanStart() {}
                    @Override
                    public void onScanCount(int count) {}
                    @Override
                    public void onFileScanned(int count, int index, String path, Uri uri) {
                        // For example, count 4 with index 1 gives 0.5 + 0.5 × 3/4 = 0.875, and
                        // index 4 gives 0.5. The count check avoids dividing by zero.
                        if (count>0) setProgress(view, 0.5f+0.5f*(count-index)/count);
                    }
                    @Override
                    public void onScanEnd() {}
                });
                setProgress(view, 1f);
                PromptManager.getInstance().trackEvent("file", "app_rename", null, null);
                // Update file listing if path not changed
                String postPath = SideMenu.getInstance().getCurrentPath();
                if (prePath.equals(postPath)) refreshList();
            }
        } finally {
            oldFiles.clear();
            newFiles.clear();
            // Runs on every path, including a failed move, so the view always closes one second
            // later.
            view.dismissLater(1000L);
        }
    }

    /**
     * Archives all items from the view into one new .zip inside parent. With more than one item
     * the archive takes the parent's display name; with one item it takes that item's display
     * name. uniqueFileName with an empty suffix keeps an existing archive from being reused.
     */
    public void zip(final MessageView view, final File parent) {

        final List<File> zippingFiles = new ArrayList<>();
        final List<File> zippedFiles = new ArrayList<>();

        try {
            String prePath = SideMenu.getInstance().getCurrentPath();
            String zippedName = null;
            List<Item> items = view.getListener().getItems();
            if (1<items.size()) zippedName = FileUtils.getDisplayName(parent);
            for (Item item:items) {
                // A return here leaves the try, so no archive is written, but finally still clears
                // the lists and dismisses the view.
                if (!view.isBusy()) return;
                zippingFiles.add(item.getFile());
                if (zippedName==null) zippedName = FileUtils.getDisplayName(item.getFile());
                // Ends the loop early if the item list is found empty.
                if (items.isEmpty()) break;
            }
            File zippedFile = FileUtils.uniqueFileName(new File(parent, zippedName+".zip"), "");
            ZipUtils.zip(parent, zippingFiles, zippedFile, new ClipCallback() {
                @Override
                public boolean call(Object... params) {
                    // The callback arguments are read as a total and a done count. For example,
                    // params[0] = 10 and params[1] = 4 give 0.5 × 4/10 = 0.2, so archiving fills
                    // at most half the bar.
                    setProgress(view, 0.5f*((Integer)params[1])/((Integer)params[0]));
                    return false;
                }
            });
            // Collect zipped file
            zippedFiles.add(zippedFile);
            // Call media scanner to update media index
            StorageManager.getInstance().updateFiles(activity, null, zippedFiles, true, true, new MediaScanner.ScanProgressListener() {
                @Override
                public void onScanStart() {}
                @Override
                public void onScanCount(int count) {}
                @Override
                public void onFileScanned(int count, int index, String path, Uri uri) {
                    if (count>0) setProgress(view, 0.5f+0.5f*(count-index)/count);
                }
                @Override
                public void onScanEnd() {}
            });
            setProgress(view, 1f);
            PromptManager.getInstance().trackEvent("file", "app_zip", null, null);
            // Update file listing if path not changed
            String postPath = SideMenu.getInstance().getCurrentPath();
            if (prePath.equals(postPath)) refreshList();
        } catch (IOException e) {
            RemoteLogger.error(logTag, e);
        } finally {
            zippingFiles.clear();
            zippedFiles.clear();
            view.dismissLater(1000L);
        }
    }

    /**
     * Each call posts its own task, so views are never set from the calling thread, and a loop
     * queues one update per step.
     */
    private void setProgress(final MessageView view, final float progress) {

        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
            @Override
            protected void execute() {
                view.setWeight(progress);
            }
        });
    }

    /**
     * Posted through the same handler as the progress updates, so it runs after any update already
     * queued.
     */
    private void refreshList() {

        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
            @Override
            protected void execute() {
                activity.reload();
            }
        });
    }

    /**
     * Returns true and shows a warning when the new target lies inside a selected directory; false
     * means no conflict was found. The item scan runs only when the new target's path starts with
     * the old target's path. For example, old /sdcard, a selected directory /sdcard/A and new
     * target /sdcard/A/B give true. A new target outside the old one returns false at once.
     */
    public boolean checkRecursive(final List<Item> source, final File newTarget, final File oldTarget) {

        // Check for self recursive
        String oldTargetPath = oldTarget.getPath();
        String newTargetPath = newTarget.getPath();
        if (newTargetPath.startsWith(oldTargetPath)) {
            for (Item existing:source) {
                if (existing.isDirectory() && newTargetPath.startsWith(existing.getFile().getPath())) {
                    if (RemoteLogger.isActive()) {RemoteLogger.verbose(logTag, "recursive " + oldTargetPath + " "+ newTargetPath);}
                    WarningDialog dialog = new WarningDialog(activity);
                    dialog.showWarning(newTarget.getName(), R.drawable.ic_icon_recursive, null);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {}
                    });
                    dialog.show();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks source from index, setting each item's selected flag, then calls the callback with the
     * whole list. Copy and move skip items whose flag is false. An item with no name clash in
     * target is marked selected and the walk goes on at once. A clash shows a dialog, and the walk
     * resumes only from its listeners, so the callback can run long after this method returns.
     */
    public void confirmOverwrite(final List<Item> source, final File target, final int index, final ClipCallback callback) {

        // Reached once every item from index onward has been decided.
        if (index>=source.size()) {
            callback.call(source, target);
        } else {
            Item item = source.get(index);
            File existed = new File(target, item.getFile().getName());
            if (existed.exists()) {
                // The flag is true while more than one item remains. For example, size 5 gives
                // true at index 3 (two left) and false at index 4.
                final SelectionDialog dialog = new SelectionDialog(activity, 1<source.size()-index);
                dialog.setItem(item);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {}
                });
                dialog.setActionListener(new SelectionDialog.ActionListener() {
                    @Override
                    public void onFirstAction() {
                        dialog.dismiss();
                        if (dialog.isSelectAll()) callback.call(source, target);
                        else {
                            item.selected = false;
                            confirmOverwrite(source, target, index+1, callback);
                        }
                    }
                    @Override
                    public void onSecondAction() {
                        dialog.dismiss();
                        if (dialog.isSelectAll()) callback.call(source, target);
                        else {
                            item.selected = true;
                            confirmOverwrite(source, target, index+1, callback);
                        }
                    }
                    @Override
                    public void onThirdAction() {
                        dialog.dismiss();
                        for (int i=index; i<source.size(); i++) {
                            source.get(i).selected = false;
                        }
                        callback.call(source, target);
                    }
                    @Override
                    public void onToggleAll() {
                        for (int i=index; i<source.size(); i++) {
                            source.get(i).selected = dialog.isSelectAll();
                        }
                    }
                });
                dialog.show();
            } else {
                // No clash means the item is taken as it is, and the recursion continues on the
                // same thread.
                item.selected = true;
                confirmOverwrite(source, target, index+1, callback);
            }
        }
    }


    /**
     * Extracts only the first item into a new folder next to it, named after the archive's display
     * name and made unique. Extraction, scan and full progress happen only when mkdir succeeds.
     * The event and reload run either way. An empty item list throws IndexOutOfBoundsException,
     * which is not caught here, though finally still dismisses the view.
     */
    public void unzip(final MessageView view, final File parent) {

        final List<File> unzippedFiles = new ArrayList<>();

        try {
            String prePath = SideMenu.getInstance().getCurrentPath();
            // Works with 1 selected zip file only
            Item item = view.getListener().getItems().get(0);
            File output = FileUtils.uniqueFileName(new File(parent, FileUtils.getDisplayName(item.getFile())), "");
            if (output.mkdir()) {
                ZipUtils.unzip(item.getFile(), output, unzippedFiles, new ClipCallback() {
                    @Override
                    public boolean call(Object... params) {
                        // Same half-range mapping as in zip: done divided by total, times 0.5.
                        setProgress(view, 0.5f*((Integer)params[1])/((Integer)params[0]));
                        return false;
                    }
                });
                // Call media scanner to update media index
                StorageManager.getInstance().updateFiles(activity, null, unzippedFiles, true, true, new MediaScanner.ScanProgressListener() {
                    @Override
                    public void onScanStart() {}
                    @Override
                    public void onScanCount(int count) {}
                    @Override
                    public void onFileScanned(int count, int index, String path, Uri uri) {
                        if (count>0) setProgress(view, 0.5f+0.5f*(count-index)/count);
                    }
                    @Override
                    public void onScanEnd() {}
                });
                setProgress(view, 1f);
            }
            PromptManager.getInstance().trackEvent("file", "app_unzip", null, null);
            // Update file listing if path not changed
            String postPath = SideMenu.getInstance().getCurrentPath();
            if (prePath.equals(postPath)) refreshList();
        } catch (IOException e) {
            RemoteLogger.error(logTag, e);
        } finally {
            unzippedFiles.clear();
            view.dismissLater(1000L);
        }
    }

    /**
     * Copies every selected item. When newTarget equals oldTarget, each copy goes beside its
     * source under a unique name with the " Copy" suffix; otherwise it goes into newTarget with
     * the same name. copiedFiles collects every file written, for the media scan.
     */
    public void copy(final MessageView view, final File newTarget, final File oldTarget) {

        final List<File> copiedFiles = new ArrayList<>();

        try {
            String prePath = SideMenu.getInstance().getCurrentPath();
            boolean sameTarget = newTarget.equals(oldTarget);
            boolean failed = false;
            List<Item> items = view.getListener().getItems();
            int count = items.size();
            int index = 0;
            for (Item item:items) {
                // break, unlike the return in zip, so files copied before stopping are still
                // scanned and the list refreshed.
                if (!view.isBusy()) break;
                if (!item.selected) continue;
                // index counts only selected items while count is the full size. For example, 2
                // selected out of 4 leave progress at 0.25 before the scan starts.
                setProgress(view, 0.5f*(++index)/count);
                try {
                    if (sameTarget) FileUtils.copyRecursive(item.getFile(), FileUtils.uniqueFileName(item.getFile(), " Copy"),  copiedFiles);
                    else FileUtils.copyRecursive(item.getFile(), new File(newTarget, item.getFile().getName()), copiedFiles);
                } catch (IOException e) {
                    // A failing item is logged and the loop moves on. failed only suppresses the
                    // event: the scan and reload still cover whatever was copied.
                    failed = true;
                    RemoteLogger.error(logTag, e);
                }
                if (items.isEmpty()) break;
            }
            // Call media scanner to update media index
            StorageManager.getInstance().updateFiles(activity, null, copiedFiles, true, true, new MediaScanner.ScanProgressListener() {
                @Override
                public void onScanStart() {}
                @Override
                public void onScanCount(int count) {}
                @Override
                public void onFileScanned(int count, int index, String path, Uri uri) {
                    if (count>0) setProgress(view, 0.5f+0.5f*(count-index)/count);
                }
                @Override
                public void onScanEnd() {}
            });
            setProgress(view, 1f);
            if (!failed) PromptManager.getInstance().trackEvent("file", "app_copy", null, null);
            // Update file listing if path not changed
            String postPath = SideMenu.getInstance().getCurrentPath();
            if (prePath.equals(postPath)) refreshList();
        } finally {
            copiedFiles.clear();
            view.dismissLater(1000L);
        }
    }

    /**
     * Does no file work of its own. For each item it posts setEntry to the view and then sleeps 10
     * seconds, blocking the calling thread, so three items take about 30 seconds. The loop stops
     * when the view stops being busy or the list is found empty.
     */
    public void deleteEach(MessageView view) {

        try {
            List<Item> items = view.getListener().getItems();
            int count = items.size();
            int index = 0;
            for (final Item item:items) {
                if (!view.isBusy()) return;
                // Uses the full 0 to 1 range because no scan follows. For three items the steps
                // are 1/3, 2/3 and 1; the float cast avoids integer division.
                setProgress(view, ((float) ++index) / count);
                AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                    @Override
                    protected void execute() {
                        // item is final per iteration, so each posted task shows its own item.
                        view.setEntry(item);
                    }
                });
                SystemClock.sleep(10000L);
                if (items.isEmpty()) return;
            }
        } finally {
            view.dismissLater(1000L);
        }
    }

    /**
     * Moves each selected item into newTarget under the same name. The result of moveFile is not
     * checked; the source and target lists it fills go to the scan as old and new paths.
     */
    public void moveTo(final MessageView view, final File newTarget) {

        final List<File> sourceFiles = new ArrayList<>();
        final List<File> targetFiles = new ArrayList<>();

        try {
            String prePath = SideMenu.getInstance().getCurrentPath();
            List<Item> items = view.getListener().getItems();
            int count = items.size();
            int index = 0;
            for (Item item:items) {
                // break keeps the items already moved in the scan and refresh.
                if (!view.isBusy()) break;
                if (!item.selected) continue;
                setProgress(view, 0.5f*(++index)/count);
                File existing = item.getFile();
                File target = new File(newTarget, existing.getName());
                FileUtils.moveFile(existing, target, sourceFiles, targetFiles);
                if (items.isEmpty()) break;
            }
            // Call media scanner to update media index
            StorageManager.getInstance().updateFiles(activity, sourceFiles, targetFiles, true, true, new MediaScanner.ScanProgressListener() {
                @Override
                public void onScanStart() {}
                @Override
                public void onScanCount(int count) {}
                @Override
                public void onFileScanned(int count, int index, String path, Uri uri) {
                    if (count>0) setProgress(view, 0.5f+0.5f*(count-index)/count);
                }
                @Override
                public void onScanEnd() {}
            });
            setProgress(view, 1f);
            PromptManager.getInstance().trackEvent("file", "app_move", null, null);
            // Update file listing if path not changed
            String postPath = SideMenu.getInstance().getCurrentPath();
            if (prePath.equals(postPath)) refreshList();
        } finally {
            sourceFiles.clear();
            targetFiles.clear();
            view.dismissLater(1000L);
        }
    }


    /**
     * Deletes every item the view lists, without looking at the selected flag that copy and move
     * use. deleteRecursive collects the removed paths, which are passed to the scan in the second
     * list with no old list.
     */
    public void delete(final MessageView view) {

        final List<File> deletedFiles = new ArrayList<>();

        try {
            String prePath = SideMenu.getInstance().getCurrentPath();
            List<Item> items = view.getListener().getItems();
            int count = items.size();
            int index = 0;
            for (Item item:items) {
                if (!view.isBusy()) break;
                setProgress(view, 0.5f*(++index)/count);
                FileUtils.deleteRecursive(item.getFile(), deletedFiles);
                if (items.isEmpty()) break;
            }
            // Call media scanner to update media index
            StorageManager.getInstance().updateFiles(activity, null, deletedFiles, true, true, new MediaScanner.ScanProgressListener() {
                @Override
                public void onScanStart() {}
                @Override
                public void onScanCount(int count) {}
                @Override
                public void onFileScanned(int count, int index, String path, Uri uri) {
                    if (count>0) setProgress(view, 0.5f+0.5f*(count-index)/count);
                }
                @Override
                public void onScanEnd() {}
            });
            setProgress(view, 1f);
            PromptManager.getInstance().trackEvent("file", "app_delete", null, null);
            // Update file listing if path not changed
            String postPath = SideMenu.getInstance().getCurrentPath();
            if (prePath.equals(postPath)) refreshList();
        } finally {
            deletedFiles.clear();
            view.dismissLater(1000L);
        }
    }

    /**
     * Gathers files from the items and opens a share chooser; it returns the share helper's
     * result, or false when nothing was gathered. Sharing uses the activity parameter, while album
     * lookups use the field.
     */
    public boolean export(final MainActivity activity, List<Item> items, SideMenu.Section section) {

        final List<File> exportedFiles = new ArrayList<>();
        try {
            SettingsManager settings = SettingsManager.getInstance();
            StorageManager storage = StorageManager.getInstance();
            // Collect export files
            for (Item item:items) {
                switch (item.kind) {
                    case FILE:
                        // Directories are expanded by collectFiles, and the section's hidden-file
                        // setting decides whether hidden files are included.
                        if (item.isDirectory()) FileUtils.collectFiles(exportedFiles, item.getFile(), true, false, true, settings.getShowHiddenFiles(section));
                        else exportedFiles.add(item.getFile());
                        break;
                    case ALBUM:
                        // The section picks the media type used to filter an album. DOCUMENT
                        // passes an empty type, and any other section adds nothing.
                        switch(section) {
                            case VIDEO:
                                storage.filterFilesByType(this.activity, exportedFiles, item.key, "video");
                                break;
                            case AUDIO:
                                storage.filterFilesByType(this.activity, exportedFiles, item.key, "audio");
                                break;
                            case IMAGE:
                                storage.filterFilesByType(this.activity, exportedFiles, item.key, "image");
                                break;
                            case DOCUMENT:
                                storage.filterFilesByType(this.activity, exportedFiles, item.key, "");
                                break;
                        }
                        break;
                    case APK:
                        exportedFiles.add(item.getFile());
                        break;
                }
            }
            // Tracked before sharing, even when no files were gathered.
            PromptManager.getInstance().trackEvent("file", "app_export", null, null);
            // Share files
            if (1==exportedFiles.size()) {
                File intentFile = exportedFiles.get(0);
                String chooserTitle = LocaleManager.getInstance().getString(R.string.exporting)+" "+intentFile.getName();
                // A single file is shared alone, titled with the first item's title.
                return ShareUtils.shareFile(activity, null, Uri.fromFile(intentFile), items.get(0).getTitle(), chooserTitle);
            } else if (0<exportedFiles.size()) {
                ArrayList<Uri> intentUris = new ArrayList<Uri>();
                for (File file:exportedFiles) intentUris.add(Uri.fromFile(file));
                String chooserTitle = LocaleManager.getInstance().getString(R.string.exporting)+" "+exportedFiles.size()+LocaleManager.getInstance().getString(R.string.files);
                // Several files are shared as a URI list built separately from exportedFiles, so
                // clearing that list in finally does not touch it.
                return ShareUtils.shareFiles(activity, chooserTitle, intentUris, "", chooserTitle);
            }
        } finally {
            exportedFiles.clear();
        }
        return false;
    }
}
