/*
 * Represents an installed application as a list entry, taking its key, dates and type label from
 * the package's PackageInfo. Name and size are read lazily from InstalledApp and then cached. The
 * icon bitmap is fetched separately through loadIcon, which Item.loadWithCallback runs from a
 * posted background task when no icon is set yet.
 */
package com.evletor.rfm.item;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Handler;

import app.util.PackageUtils;
import com.evletor.android.rfm.R;

import java.io.File;

public class ApkItem extends Item {  
    private long size;
    public final PackageUtils.InstalledApp info;
    public Bitmap icon;
    private String name;

    public ApkItem(PackageUtils.InstalledApp installedApp, boolean filePath, boolean fileIcons) {
        super(ItemKind.APK, filePath, fileIcons);
        // -1 marks the size as not yet computed, and getSize fetches it on first call.
        size = -1;
        info = installedApp;
        typeLabel = LocaleManager.getInstance().getCurrent().getString(SideMenu.getMenu(SideMenu.Section.APPLICATION).titleRes);
            
        sourcePath = null;
        key = info.packageInfo.packageName;   
        dateModified = info.packageInfo.lastUpdateTime;
        dateAdded = info.packageInfo.firstInstallTime;
        
        if (null != paths) {
            initPaths(this);
        }
        if (null != icons) {
            initIcons(this);
        }
    }
    
    @Override
    public File getFile() {                
        // Points at the package's public APK path without checking that the file exists.
        return new File(info.packageInfo.applicationInfo.publicSourceDir);        
    }
    
    @Override
    public String getName() {
        if (null == name) {
            name = info.getLabel();
        }
        return name;           
    }

    @Override
    public PackageInfo getPackageInfo() {
        return info.packageInfo;
    }

    @Override
    public String getMode() {
        return "apk";
    }

    @Override
    public String getPath() {
        return SideMenu.getMenu(SideMenu.Section.APPLICATION).path + key;
    }
    @Override
    public long getSize() {
        // Computed once. If info.getSize() itself returns -1, it is asked again on the next call.
        if (-1 == size) {
            this.size = info.getSize();
        }
        return size;
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public String getSubtitle() {
        return null;
    }
  
    @Override
    public boolean isSystem() {
        return PackageUtils.isSystemApp(info.packageInfo);                
    }

    @Override
    public boolean isDirectory() {
        return false;
    }
    
    @Override
    public boolean isLoadable() {        
        return true;
    }
    @Override
    public String toString() {
        return "ItemApk{info=" + info + "}";
    }
    /**
     * Cache lookup that leaves icon null when the cache gives nothing. Item.loadWithCallback
     * records that case by setting icons.ids[0] to -1.
     */
    static void loadIcon(Context context, final ApkItem item, Handler handler) {
        item.icon = BitmapCache.getInstance().getApkThumbnail(context, item.getPackageInfo(), handler);                   
    }
    private static void initIcons(ApkItem item) {             
        item.icons.ids = new int[1];
        // A single generic application icon serves as the placeholder.
        item.icons.ids[0] = R.drawable.ic_menu_application_a;                
    }
    
    private static void initPaths(ApkItem item) {  
         
        item.paths.paths = new String[1];
        // Path keyed by package name; package "a.b" gives "ico/apk/a.b".
        item.paths.paths[0] = "ico/apk/" + item.key;
    }
}
