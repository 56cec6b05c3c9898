/*
 * Wraps a MediaAlbum as a browsable, folder-like entry. The constructor maps the album's media
 * type to a side-menu section for its label and path, copies date, size, duration and count from
 * the album, and picks a file icon from its MIME type. When the base class was given icon path or
 * icon id holders, the constructor fills three slots in each, one per preview the album lists in
 * bucket.icons. Item.loadWithCallback later reads these slots and the thumbnails array to draw
 * three previews.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.graphics.Bitmap;

import app.logging.RemoteLogger;
import com.evletor.media.MediaAlbum;
import com.evletor.media.MimeTypes;

import java.io.File;
import java.util.Locale;

public class AlbumItem extends Item {
    public final MediaAlbum bucket;
    private long size;
    private String name;
    public final FileIcons.IconInfo icon;
    /**
     * Three preview bitmaps, index-aligned with bucket.icons. They are allocated only when icon
     * ids were requested and are filled lazily by Item.loadAlbumIcon.
     */
    Bitmap[] thumbnails;
    public SideMenu.MenuItem2 category;
    public long duration;
    /**
     * Returned as the subtitle; stays null unless the constructor sets it.
     */
    private String albumName = null;
    public AlbumItem(Context context,
            MediaAlbum album, 
            boolean filePath, boolean fileIcons) {
        super(ItemKind.ALBUM, filePath, fileIcons);
        bucket = album;
        name = album.name;
        int idx = -1;

        // Maps the type string to an index. Any other type leaves -1, which falls to the document
        // section below; for example "video" gives 1, which selects VIDEO.
        switch (album.type) {            
        case "image":
            idx = 3;
            break; 
        case "video":
            idx = 1;
            break;
        case "audio":
            idx = 2;
            break;
        }
        switch(idx) {
        case 1 :
            category = SideMenu.getMenu(SideMenu.Section.VIDEO);
            typeLabel = LocaleManager.getInstance().getCurrent().getString(category.titleRes);
            break;
        case 2 :
            category = SideMenu.getMenu(SideMenu.Section.AUDIO);
            typeLabel = LocaleManager.getInstance().getCurrent().getString(category.titleRes);
            break;
        case 3 :
            category = SideMenu.getMenu(SideMenu.Section.IMAGE);
            typeLabel = LocaleManager.getInstance().getCurrent().getString(category.titleRes);
            break;
        default:
            category = SideMenu.getMenu(SideMenu.Section.DOCUMENT);
            typeLabel = LocaleManager.getInstance().getCurrent().getString(category.titleRes);
            break;
        }
        key = album.id;
        dateModified = album.lastModified;
        size = album.totalSize;
        duration = album.duration;
        itemCount = album.count;
        String mime = album.mimeType;
        icon = FileIcons.forFile(MimeTypes.getMainType(mime), 
                MimeTypes.getSubType(mime), null);
      
        // The name is kept as subtitle only when the chosen icon has a label and the album name is
        // not the upper-case "UNKNOWN". The literal is upper-cased with the English locale so the
        // comparison does not depend on the device locale.
        if (null != icon.label && !"unknown".toUpperCase(Locale.ENGLISH).equals(album.name)) {
            albumName = album.name;
        }                
        // paths and icons are non-null only when filePath and fileIcons were true. Both helpers
        // index bucket.icons 0 to 2, so the album must carry at least three icon ids.
        if (null != paths) {
            initPaths(context, this);
        }
        if (null != icons) {
            initArrays(this);
        }
    } 
  
    /**
     * Fills one icon path slot. A positive id whose thumbnail the cache can produce gives
     * "ico/<type>/<id>", so type "image" and id 42 give "ico/image/42". A zero or negative id, or
     * a failed lookup, falls back to the file icon's asset path. The album's string form is passed
     * to the cache only while remote logging is active.
     */
    private static void loadIcon(final Context context, AlbumItem item, final int idx, final long iconId) {
        if (0 < iconId) {
                 
            Bitmap local = BitmapCache.getInstance().getThumbnail(context, 
                    iconId, item.bucket.type, null, 
                    RemoteLogger.isActive() ? item + "" : null);
                if (null != local) {
                    item.paths.paths[idx] = "ico/" + item.bucket.type + "/" + iconId;
                } else {
                    item.paths.paths[idx] = item.icon.assetPath;
                } 
        } else {
            item.paths.paths[idx] = item.icon.assetPath;
        } 
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public String getSubtitle() {
        return albumName;
    }

    @Override
    public String getMode() {
        return "drwx";
    }

    @Override
    public boolean isSystem() {
        // Dot-named and hidden albums both count as system entries.
        return bucket.dotName || bucket.hidden;                                                 
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }
    
    /**
     * Section path followed by the album id and a slash; a section path "x/" and id "7" give
     * "x/7/".
     */
    @Override
    public String getPath() {
        return category.path + bucket.id+"/";
    }    
    
    @Override
    public boolean isLoadable() {        
        return true;
    }
    
    @Override
    public String toString() {
        return "ItemAlbum{album=" + bucket + "}";
    }
      
    private static void initPaths(Context context, AlbumItem item) {                    
        
        item.paths.paths = new String[3];
      
             
        loadIcon(context, item, 0, item.bucket.icons[0]);
        loadIcon(context, item, 1, item.bucket.icons[1]);
        loadIcon(context, item, 2, item.bucket.icons[2]);
       
    }
    
    /**
     * All three placeholder slots use the same icon resource, so an album without previews shows
     * that icon in every position.
     */
    private static void initArrays(AlbumItem item) {                    
        
        item.thumbnails = new Bitmap[3];
             
        item.icons.ids = new int[3];
        item.icons.ids[0] = item.icon.resId;
        item.icons.ids[1] = item.icon.resId;
        item.icons.ids[2] = item.icon.resId;
       
    }   
}
