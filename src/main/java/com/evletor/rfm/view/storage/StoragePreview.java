package com.evletor.rfm.view.storage;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.util.PackageUtils;
import app.util.ScreenUtils;
import com.evletor.android.rfm.R;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.preview2.ImagePreview;
import com.evletor.rfm.preview2.InfoPreview;
import com.evletor.rfm.preview2.MediaPreview;
import com.evletor.rfm.preview2.PdfPreview;
import com.evletor.rfm.preview2.WebPreview;
import com.evletor.rfm.view.dialog.WarningDialog;

/**
 * Opens files and apps from the storage screen, and shows the preview panel of the selected
 * entry: its info and the in-app preview of a file.
 */
public class StoragePreview {

    private final MainActivity activity;
    private final InfoPreview info;
    private final ImagePreview image;
    private final PdfPreview pdf;
    private final WebPreview web;
    private final MediaPreview media;

    StoragePreview(MainActivity activity, View rootView) {
        this.activity = activity;
        info = new InfoPreview(activity, (ViewGroup) rootView.findViewById(R.id.layoutPreview));
        image = new ImagePreview(activity, (ViewGroup) rootView.findViewById(R.id.layoutPreviewImage));
        pdf = new PdfPreview(activity, (ViewGroup) rootView.findViewById(R.id.layoutPreviewPdf));
        web = new WebPreview(activity, (ViewGroup) rootView.findViewById(R.id.layoutPreviewWeb));
        media = new MediaPreview(activity, (ViewGroup) rootView.findViewById(R.id.layoutPreviewMedia));
        info.hide();
    }

    /**
     * The info table of the entry and, above it, the in-app preview of a file, picked by its kind
     * as the popup viewer's pages pick it: scanned media, images, text, PDF and other viewable
     * files.
     */
    void show(Item item) {
        hideContent();
        info.bind(item);
        if (item.kind != Item.ItemKind.FILE || item.isDirectory()) return;
        String kind = item.getDescription();
        switch (kind == null ? "" : kind) {
            case "video":
            case "audio":
                if (item.scanned) media.show(item);
                break;
            case "image":
                ScreenUtils.Size size = ScreenUtils.getScreenSize(activity);
                image.show(item, size.width, size.height);
                break;
            case "text":
                web.show(item);
                break;
            case "application":
                if (!item.enabled) break;
                if ("pdf".equals(MimeTypes.getSubType(item.getTitle()))) pdf.open(item);
                else web.show(item);
                break;
            default:
                if (item.enabled) web.show(item);
                break;
        }
    }

    void hide() {
        hideContent();
        info.hide();
    }

    private void hideContent() {
        image.hide();
        pdf.close();
        web.hide();
        media.hide();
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
