/*
 * Base type for every listed entry, holding the shared fields, the sort comparators and the
 * abstract accessors each kind answers in its own way. The static load and loadWithCallback
 * dispatch on kind to put an icon into ImageViews. They first try to show a cached bitmap or a
 * placeholder directly. Only when that fails do they post a BackgroundTask to postHandler, which
 * fetches the bitmap and sets it through handler. File items whose media scan is still needed get
 * a ScanTask on scanHandler, which ends either in ScanCompletedListener or in a cancelled state.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import app.image.loader.BitmapUtils;
import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.core.ThemeColors;

import java.io.File;
import java.util.Comparator;

public abstract class Item {         

    public static interface ResultCallback {
        public void onResult(boolean result);
    };

    /**
     * Orders by getName with String.compareTo. The comparison is case-sensitive, and a null name
     * throws NullPointerException.
     */
    public static final Comparator<Item> BY_NAME = new Comparator<Item> () {
        @Override
        public int compare(Item arg0, Item arg1) {
            return arg0.getName().compareTo(arg1.getName());
        }
    };

    public static final Comparator<Item> BY_NAME_DESC = new Comparator<Item> () {
        @Override
        public int compare(Item arg0, Item arg1) {
            return arg1.getName().compareTo(arg0.getName());
        }
    };


    /**
     * Boxing to Long gives the same ordering as Long.compare. Kinds that compute size lazily, such
     * as apps, may do that work during sorting.
     */
    public static final Comparator<Item> BY_SIZE = new Comparator<Item> () {
        @Override
        public int compare(Item arg0, Item arg1) {
            return Long.valueOf(arg0.getSize()).compareTo(Long.valueOf(arg1.getSize()));
        }
    };

    public static final Comparator<Item> BY_SIZE_DESC = new Comparator<Item> () {
        @Override
        public int compare(Item arg0, Item arg1) {
            return Long.valueOf(arg1.getSize()).compareTo(Long.valueOf(arg0.getSize()));
        }
    };
    
    /**
     * Reads the dateModified field directly rather than through a getter, so it uses the value
     * each subclass constructor stored.
     */
    public static final Comparator<Item> BY_DATE = new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
            return Long.valueOf(lhs.dateModified).compareTo(Long.valueOf(rhs.dateModified));
        }           
    };
    public static final Comparator<Item> BY_DATE_DESC = new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
            return Long.valueOf(rhs.dateModified).compareTo(Long.valueOf(lhs.dateModified));
        }           
    };

    public static enum ItemKind {
        ALBUM, APK, FILE, MENU, NULL
    }
    
    /**
     * Subclasses size the array to their own needs: three for albums and one for apps.
     */
    public static class IconPaths {
        public String[] paths;
    }
    
    public static class IconIds {
        public int[] ids;
    }
    
    public final ItemKind kind;
    public final IconPaths paths;
    public final IconIds icons;       
    public Uri uri;
    public String key;
    public String parentPath;
    public String sourcePath;
    public String typeLabel;
    public String subtitle;
    public String mimeType;
    public String displayName;
    public String thumbnailKey;
    
    public long dateAdded; 
    public long dateModified; 
    
    public int itemCount = -1;
    public int position = -1;
    public int iconIndex = -1;
    public int level;
    public int order;
    
    public boolean scanned;
    public boolean loaded;
    public boolean enabled;
    
    public boolean selected;
    public boolean checked;
    public boolean readOnly;
    public boolean directory;
    public boolean hidden;
    
    public ShareRecord details;
    public FavoriteTable meta;
    public PopupList extras;
    /**
     * The holders exist only when requested. Any code that indexes paths.paths or icons.ids needs
     * an item built with the matching flag.
     */
    public Item(ItemKind kind, boolean fillPaths, boolean fillIcons) {
        this.kind = kind;
        paths = fillPaths ? new IconPaths() : null; 
        icons = fillIcons ? new IconIds() : null;
    }
    public long getDuration() {
        return 0;
    }
    public abstract String getMode();
    public String getTitle() {
        return "";
    }
    public abstract String getName();
    public abstract String getDisplayName();
    public abstract String getSubtitle();
    public String getDescription() {
        return "";
    }
    public abstract boolean isDirectory();
    public abstract boolean isSystem();
    public abstract boolean isLoadable();
    public abstract File getFile();
    public abstract long getSize();
    public abstract String getPath();
         
    public long getMediaId() {
        return -1;
    }
    public PackageInfo getPackageInfo() {
        return null;
    }
    public boolean isSameAs(Item value) {
        return false;
    }
    public void onFile(File file) {
    }
    
    public Bitmap getThumbnail() {
        return null;          
    }     
    /**
     * Draws one of an album's three previews. A zero id in bucket.icons means no preview, so the
     * placeholder at the same index is used; otherwise no placeholder is passed and the cached
     * bitmap is tried. When that call returns false, a task posted to postHandler fetches the
     * thumbnail. A failed fetch clears bucket.icons[index] to 0, so later loads go straight to the
     * placeholder without retrying. The album needs thumbnails and icons.ids allocated, which
     * happens only when it was built with fileIcons.
     */
    private static void loadAlbumIcon(final Context context, final ImageView view, 
            final AlbumItem album, final Handler handler, final Handler postHandler, 
            final int index, int iconColor) {            

        int defaultIcon = 0;                
        if (album.bucket.icons[index] == 0) {
            defaultIcon = album.icons.ids[index];
        }         
        if (!BitmapUtils.setBitmapOrPlaceholder(view, album.thumbnails[index], 
                defaultIcon, iconColor, null)) {
            postHandler.post(new BackgroundTask() {
                @Override
                protected void execute() {
                    if (0 != album.bucket.icons[index]) {
                        album.thumbnails[index] = BitmapCache.getInstance().getThumbnail(context, 
                                album.bucket.icons[index], album.bucket.type, postHandler, 
                                RemoteLogger.isActive() ? "Item:" + album : null);
                        if (null == album.thumbnails[index]) {
                            album.bucket.icons[index] = 0;
                        }
                    }
                    Bitmap thumbnail = album.thumbnails[index];
                    // After a failed fetch the id is 0, so the placeholder is chosen here.
                    int idx = 0 == album.bucket.icons[index] ? album.icons.ids[index] : 0;
                    BitmapUtils.setBitmapOrPlaceholder(view, thumbnail, 
                            idx, iconColor, handler);
                }
            });     
        }
    }
    private static void postScan(final Context context, final ImageView view, 
            FileItem file, int resId, int iconColor, 
            final Handler handler, final Handler postHandler,
            final Handler scanHandler, final ResultCallback callback) {            

        BackgroundTask task = new ScanTask(file, context, postHandler, view, 
                iconColor, resId, handler, callback);
        
        scanHandler.post(task);
    }
    /**
     * Same as loadWithCallback without a callback. view1 and view2 are used only for albums.
     */
    public static void load(final Context context, final ImageView view,
            final Item item, final int iconColor, final int resId, 
            final Handler handler, final Handler postHandler, final Handler scanHandler,
            final ImageView view1, final ImageView view2) {
        loadWithCallback(context, view, item, iconColor, resId, handler, postHandler, scanHandler, 
                null, view1, view2);
    }
    public static void loadWithCallback(final Context context, final ImageView view,
            final Item item, final int iconColor, final int resId, 
            final Handler handler, final Handler postHandler, final Handler scanHandler,
            final ResultCallback callback, final ImageView view1, final ImageView view2) {
        
        // Placeholder resource for the first attempt; 0 means none.
        int defaultIcon = 0;
                
        switch (item.kind) {
        case ALBUM:   
            AlbumItem albumItem = (AlbumItem) item;
            // Preview 0 uses the light grey tint, preview 1 the icon grey and preview 2 the dark
            // grey.
            loadAlbumIcon(context, view, albumItem, handler, postHandler, 0, ThemeColors.getInstance().lightGrey);
            loadAlbumIcon(context, view1, albumItem, handler, postHandler, 1, ThemeColors.getInstance().iconGrey);
            loadAlbumIcon(context, view2, albumItem, handler, postHandler, 2, ThemeColors.getInstance().darkGrey);
            break;
        case APK:    
            final ApkItem apkItem = (ApkItem) item;                
            // The first try uses no placeholder and no tint; a missing icon is then loaded in the
            // background.
            if (!BitmapUtils.setBitmapOrPlaceholder(view, apkItem.icon, 0, 0, null)) {
                postHandler.post(new BackgroundTask() {
                    @Override
                    protected void execute() {
                        ApkItem.loadIcon(context, apkItem, postHandler);
                        if (null == apkItem.icon) {
                            // -1 records that the app has no icon; the call below still passes 0
                            // as the placeholder.
                            apkItem.icons.ids[0] = -1;
                        }
                        BitmapUtils.setBitmapOrPlaceholder(view, apkItem.icon, 0, iconColor, handler);
                    }
                });
            }
            break;
        case FILE:
            final FileItem fileItem = (FileItem) item;                
            int resId2;
            // Plain files show their own icon at index 0, untinted. Other files are tinted with
            // iconColor unless their media type is a media main type. They show no placeholder
            // unless a previous scan was cancelled, in which case the placeholder is
            // icons.ids[resId]; here resId is an index into icons.ids.
            if (fileItem.plainFile) {
                defaultIcon = item.icons.ids[0];  
                resId2 = 0;
            } 
            else {
                resId2 = MimeTypes.isMediaMainType(fileItem.mediaType) ? 0 : iconColor;
                if (fileItem.scanState != FileItem.ScanState.CANCELLED)
                    defaultIcon = 0;
                else
                    defaultIcon = item.icons.ids[resId];
            }
            if (!BitmapUtils.setBitmapOrPlaceholder(view, fileItem.getThumbnail(), 
                    defaultIcon, resId2, null)) {
                
                // Copied into a final local so the anonymous task can read it.
                final int resId1 = resId2;
                postHandler.post(new BackgroundTask() {
                    @Override
                    protected void execute() {
                                          
                        // NEEDED starts a scan, CANCELLED shows the placeholder, and SCANNED loads
                        // the thumbnail. Any other state, such as SCANNING during a scan, does
                        // nothing, so repeated requests for the same file do not post another
                        // scan.
                        switch (fileItem.scanState) {
                        case NEEDED: 
                            // Argument order matters here. resId1, the tint, goes into postScan's
                            // resId, and the placeholder id goes into its iconColor; ScanTask
                            // keeps that mapping.
                            postScan(context, view, fileItem, resId1, 
                                    item.icons.ids[resId], handler, 
                                    postHandler, scanHandler, callback);
                            break;                       
                        case CANCELLED:
                            BitmapUtils.setBitmapOrPlaceholder(view, fileItem.getThumbnail(), 
                                    item.icons.ids[resId], resId1, handler);
                            if (null != callback)
                                callback.onResult(null != fileItem.getThumbnail());
                            break;
                        case SCANNED:
                            FileItem.loadThumbnail(context, fileItem, postHandler);
                            int iconId = 0;
                            // The state is read again after loadThumbnail, so a CANCELLED state at
                            // this point shows the placeholder.
                            if (fileItem.scanState == FileItem.ScanState.CANCELLED) {
                                iconId = item.icons.ids[resId];
                            }
                            BitmapUtils.setBitmapOrPlaceholder(view, fileItem.getThumbnail(), 
                                    iconId, resId1, handler);
                            if (null != callback)
                                callback.onResult(null != fileItem.getThumbnail());
                            break;
                        default: break;
                        }
                    }
                });     
            }
            break;
        case MENU:
            // Menu entries only ever show their placeholder icon, untinted.
            BitmapUtils.setBitmapOrPlaceholder(view, null, item.icons.ids[0], 0, handler);
            break;
        default: break;
        }
    }
}
