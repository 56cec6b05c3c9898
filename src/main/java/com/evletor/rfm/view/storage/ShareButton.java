/*
 * Binds the share icon in the path bar to the current side-menu path. The constructor picks
 * hidden, inactive or active from the side menu's share status, and a tap runs toggleShare, which
 * either deletes the path's share record or opens a ShareDialog and stores a new record from what
 * the dialog returns. After each change the icon is switched to the matching active or inactive
 * drawable, so it tracks the repository without re-reading the status.
 */
package com.evletor.rfm.view.storage;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.item.ShareRepository;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.server.StorageManager;
import com.evletor.rfm.view.dialog.ShareDialog;

/**
 * Manages the path bar share toggle: a shared folder stops being shared, any other opens the
 * share dialog for its permissions and password.
 */
class ShareButton {

    private final ImageView shareView;

    ShareButton(final Context context, View rootView) {
        this.shareView = rootView.findViewById(R.id.imagePathShare);

        switch (SideMenu.getInstance().getShareStatus(context)) {
            case GONE:
                shareView.setVisibility(View.GONE);
                // A hidden icon gets no click listener; returning here skips both the visibility
                // reset and the listener below.
                return;
            case INACTIVE:
                shareView.setImageResource(SideMenu.getMenu(SideMenu.Section.SHARE).iconInactiveRes);
                break;
            case ACTIVE:
                shareView.setImageResource(SideMenu.getMenu(SideMenu.Section.SHARE).iconActiveRes);
                break;
        }
        shareView.setVisibility(View.VISIBLE);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path is read at tap time rather than when the button was built, so the
                // listener acts on whatever path the side menu holds then.
                toggleShare(context, shareView, SideMenu.getInstance().getCurrentPath());
            }
        });
    }

    /**
     * A shared path is removed at once; otherwise the share is added when the dialog closes with
     * its password entered.
     */
    static void toggleShare(final Context context, final ImageView shareView, final String path) {
        if (ShareRepository.getInstance().existsByPath(context, path)) {
            ShareRepository.getInstance().removePath(context, path);
            shareView.setImageResource(SideMenu.getMenu(SideMenu.Section.SHARE).iconInactiveRes);
            return;
        }
        final ShareDialog dialog = new ShareDialog(context);
        // The dialog is primed with the entry opened at this path before it is shown.
        dialog.updateForItem(StorageManager.getInstance().openEntry(context, path, false, false));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface content) {
                // A null text means the dialog closed without a password, so no record is added
                // and the icon is left as it was.
                if (dialog.getText() != null) {
                    ShareRepository.getInstance().addRecord(context, path, dialog.getText(), dialog.getSelectedFlags());
                    shareView.setImageResource(SideMenu.getMenu(SideMenu.Section.SHARE).iconActiveRes);
                }
            }
        });
        // show returns at once; the record is written only later, from the dismiss listener above.
        dialog.show();
    }
}
