package com.evletor.rfm.view.storage;

import android.view.View;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.media.MediaAlbum;
import com.evletor.media.MediaFiles;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.server.StorageManager;

/**
 * The path label above the listing. A tap on it goes up one level when the current path allows.
 */
public class PathBar {

    private final TextView pathText;

    PathBar(final MainActivity activity, View rootView) {
        pathText = rootView.findViewById(R.id.textPath);
        pathText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SideMenu.getInstance().canGoUp()) activity.goToPath(SideMenu.getInstance().getParentPath());
            }
        });
    }

    /**
     * Storage shows the folder path; the other sections show their title, followed by the album
     * name inside an album.
     */
    void update() {
        SideMenu menu = SideMenu.getInstance();
        SideMenu.Section section = menu.getCurrent();
        if (section == SideMenu.Section.STORAGE) {
            pathText.setText(menu.getCurrentPath());
            return;
        }
        String label = LocaleManager.getInstance().getString(SideMenu.getMenu(section).titleRes);
        if (!menu.isAtMenuRoot()) {
            MediaAlbum album = StorageManager.getInstance().getMediaItem(section, StorageManager.getFirstSegment(menu.getCurrentPath()));
            if (album != null) label += " / " + album.name;
        }
        pathText.setText(label);
    }

    /**
     * Debug stamp: the current time, the same form as capture file names.
     */
    public String createStamp() {
        return MediaFiles.timeStamp();
    }

    public void applyStamp(String stamp) {
        pathText.setText(stamp);
    }
}
