/*
 * Keeps the storage screen's footer in line with an Info snapshot: counts of menus, albums, apps,
 * files and folders, a total size and a duration. bind writes each count and hides its text and
 * icon while that count is zero. It shows size and duration only when they are positive, and
 * records whether anything is selected. updateColors then paints every label and icon in the
 * theme's primary color while a selection exists, and the secondary text color otherwise. The
 * constructor calls it once, before any bind, so the footer starts in the unselected colors.
 */
package com.evletor.rfm.view.storage;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.RemoteLogger;
import app.util.DateUtils;
import app.util.StringUtils;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.ThemeColors;


/**
 * Manages footer bar updates for StorageFragment.
 */
class StorageFooter {

    private final Context context;
    private final TextView timeText;
    private final TextView sizeText;
    private final TextView menuText;
    private final TextView albumText;
    private final TextView apkText;
    private final TextView fileText;
    private final TextView folderText;
    private final ImageView menuIcon;
    private final ImageView albumIcon;
    private final ImageView apkIcon;
    private final ImageView fileIcon;
    private final ImageView folderIcon;
    private final String logTag = "StorageFooter@"+Integer.toHexString(hashCode());
    /**
     * False until the first bind, and changed only by bind. updateColors reads it, so repainting
     * on its own keeps the current selection state.
     */
    private boolean hasSelection;

    StorageFooter(Context context, View rootView) {
        this.context = context;
        timeText    = rootView.findViewById(R.id.textFooterTime);
        sizeText    = rootView.findViewById(R.id.textFooterSize);
        menuText    = rootView.findViewById(R.id.textFooterMenu);
        albumText   = rootView.findViewById(R.id.textFooterAlbum);
        apkText     = rootView.findViewById(R.id.textFooterApk);
        fileText    = rootView.findViewById(R.id.textFooterFile);
        folderText  = rootView.findViewById(R.id.textFooterFolder);
        menuIcon    = rootView.findViewById(R.id.imageFooterMenu);
        albumIcon   = rootView.findViewById(R.id.imageFooterAlbum);
        apkIcon     = rootView.findViewById(R.id.imageFooterApk);
        fileIcon    = rootView.findViewById(R.id.imageFooterFile);
        folderIcon  = rootView.findViewById(R.id.imageFooterFolder);
        updateColors();
    }

    /**
     * Update footer colors.
     */
    public void updateColors() {
        int primary = ThemeColors.getInstance().getPrimaryColor(context);
        // The primary color is looked up with the context, while the secondary color is read from
        // a field.
        int secondary = ThemeColors.getInstance().secondaryTextColor;

        menuText.setTextColor(hasSelection ? primary : secondary);
        // Icons take the color as their background rather than as an image.
        menuIcon.setBackgroundColor(hasSelection ? primary : secondary);

        albumText.setTextColor(hasSelection ? primary : secondary);
        albumIcon.setBackgroundColor(hasSelection ? primary : secondary);

        apkText.setTextColor(hasSelection ? primary : secondary);
        apkIcon.setBackgroundColor(hasSelection ? primary : secondary);

        fileText.setTextColor(hasSelection ? primary : secondary);
        fileIcon.setBackgroundColor(hasSelection ? primary : secondary);

        folderText.setTextColor(hasSelection ? primary : secondary);
        folderIcon.setBackgroundColor(hasSelection ? primary : secondary);

        sizeText.setTextColor(hasSelection ? primary : secondary);
        timeText.setTextColor(hasSelection ? primary : secondary);
    }

    public void bind(Info info) {

        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "set "+info);

        // Update colors
        hasSelection = info.selected>0;
        // A zero count clears the text and sets both text and icon to GONE, so the pair takes up
        // no room.
        menuText.setText(info.menus>0?""+info.menus:"");
        menuText.setVisibility(info.menus>0?View.VISIBLE:View.GONE);
        menuIcon.setVisibility(info.menus>0?View.VISIBLE:View.GONE);
        albumText.setText(info.albums>0?""+info.albums:"");
        albumText.setVisibility(info.albums>0?View.VISIBLE:View.GONE);
        albumIcon.setVisibility(info.albums>0?View.VISIBLE:View.GONE);
        apkText.setText(info.apps>0?""+info.apps:"");
        apkText.setVisibility(info.apps>0?View.VISIBLE:View.GONE);
        apkIcon.setVisibility(info.apps>0?View.VISIBLE:View.GONE);
        fileText.setText(info.files>0?""+info.files:"");
        fileText.setVisibility(info.files>0?View.VISIBLE:View.GONE);
        fileIcon.setVisibility(info.files>0?View.VISIBLE:View.GONE);
        folderText.setText(info.folders>0?""+info.folders:"");
        folderText.setVisibility(info.folders>0?View.VISIBLE:View.GONE);
        folderIcon.setVisibility(info.folders>0?View.VISIBLE:View.GONE);
        // The byte size is formatted with a base of 1000. A trailing + is added when any folder or
        // menu is counted: 2 files and 1 folder show the size followed by +.
        sizeText.setText(StringUtils.formatBytes(info.size, 1000d, 1, true)+(0<info.folders||0<info.menus? "+":""));
        // INVISIBLE, unlike the GONE used for the counts, keeps the view's layout space while
        // hidden.
        sizeText.setVisibility(0<info.size?View.VISIBLE:View.INVISIBLE);
        timeText.setText(DateUtils.formatDuration(info.duration));
        timeText.setVisibility(0<info.duration?View.VISIBLE:View.INVISIBLE);
        // Runs after hasSelection is updated, so the colors match this snapshot.
        updateColors();
    }

    /**
     * The counts are package-private and filled within this package. selected, duration and size
     * are public; each field starts at zero.
     */
    public static class Info {

        int menus;
        int albums;
        int apps;
        int files;
        int folders;
        public int selected;
        public long duration;
        public long size;

        /**
         * Used by the verbose log line in bind.
         */
        @Override
        public String toString() {
            return "Info{" +
                    "albums=" + albums +
                    ", menus=" + menus +
                    ", apps=" + apps +
                    ", files=" + files +
                    ", folders=" + folders +
                    ", selected=" + selected +
                    ", size=" + size +
                    ", duration=" + duration +
                    '}';
        }
    }
}
