package com.evletor.rfm.view.storage;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.util.PackageUtils;
import com.evletor.android.rfm.R;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.preview2.InfoPreview;
import com.evletor.rfm.view.dialog.WarningDialog;

/**
 * Opens files and apps from the storage screen, and shows the preview panel of the selected
 * entry.
 */
public class StoragePreview {

    private final InfoPreview info;

    StoragePreview(MainActivity activity, View rootView) {
        info = new InfoPreview(activity, (ViewGroup) rootView.findViewById(R.id.layoutPreview));
        info.hide();
    }

    void show(Item item) {
        info.bind(item);
    }

    void hide() {
        info.hide();
    }

    /**
     * An app is launched; a file is handed to the app that views its type. When neither can be
     * started, the no-app warning is shown. The progress view stays up once a file viewer starts.
     */
    public static void run(MainActivity activity, Item item) {
        switch (item.kind) {
            case APK:
                if (!PackageUtils.startActivityIfResolvable(activity, PackageUtils.getLaunchIntent(activity, item.getPackageInfo().applicationInfo))) {
                    showNoAppDialog(activity);
                }
                break;
            default:
                activity.getProgressView().show();
                if (!PackageUtils.startActivityIfResolvable(activity, new Intent(Intent.ACTION_VIEW).
                        setDataAndType(item.uri, item.getTitle()).putExtra("extra_rfm", true))) {
                    showNoAppDialog(activity);
                    activity.getProgressView().hide();
                }
                break;
        }
    }

    public static void showNoAppDialog(Context context) {
        WarningDialog dialog = new WarningDialog(context);
        dialog.showWarning(LocaleManager.getInstance().getString(R.string.no_app), R.drawable.ic_icon_no_app, null);
        dialog.show();
    }
}
