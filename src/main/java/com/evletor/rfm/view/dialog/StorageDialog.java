/*
 * Shows disk usage as seven rows, one each for free, used, other files, videos, audio, images and
 * documents. All sizes are read once from StorageManager when the dialog is built. Each row is a
 * gauge made of a back segment, weighted by the share drawn before it, and a fore segment weighted
 * by the row's own share. Because of that offset, the category rows line up as consecutive pieces
 * of one bar. setStorageGauge turns byte counts into weights and labels, and fillStorageRow
 * applies them to a row's views.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.StringUtils;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.server.StorageManager;

/**
 * StorageDialog class represents a dialog window which shows disk information
 */
public class StorageDialog extends EventDialog {

    /**
     * Create storage dialog instance
     */
    public StorageDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_storage);

        StorageManager mgr = StorageManager.getInstance();
        final long sizeTotal = mgr.getTotalSpace();
        final long sizeFree = mgr.getFreeSpace();
        final long sizeDocuments = mgr.getDocumentSize();
        final long sizeVideos = mgr.getVideoSize();
        final long sizeAudios = mgr.getAudioSize();
        final long sizeImages = mgr.getImageSize();
        // For example, with a total of 100 GB and 40 GB free, used is 60 GB. With 5 GB of
        // documents, 20 GB of videos, 10 GB of audio and 15 GB of images, other files come to 60 -
        // 50 = 10 GB.
        final long sizeUsed = sizeTotal - sizeFree;
        final long sizeOtherFiles = sizeUsed - sizeDocuments - sizeVideos - sizeAudios - sizeImages;

        ((TextView) findViewById(R.id.text)).setText(StringUtils.formatBytes(sizeTotal, 1000.0, 1, true));
        // The free row is offset by used space, so its segment starts where the used segment ends.
        setStorageGauge(R.id.layout1, R.drawable.ic_icon_data_free, sizeTotal, sizeFree, sizeUsed);
        setStorageGauge(R.id.layout2, R.drawable.ic_icon_data_used, sizeTotal, sizeUsed, 0);
        setStorageGauge(R.id.layout3, R.drawable.ic_icon_application_w, sizeTotal, sizeOtherFiles, 0);
        // The category offsets build up in row order. In the example, images start after 10 + 20 +
        // 10 = 40 GB, which gives a back weight of 0.40 and a fore weight of 0.15.
        setStorageGauge(R.id.layout4, R.drawable.ic_icon_video_w, sizeTotal, sizeVideos, sizeOtherFiles);
        setStorageGauge(R.id.layout5, R.drawable.ic_icon_audio_w, sizeTotal, sizeAudios, sizeOtherFiles + sizeVideos);
        setStorageGauge(R.id.layout6, R.drawable.ic_icon_image_w, sizeTotal, sizeImages, sizeOtherFiles + sizeVideos + sizeAudios);
        setStorageGauge(R.id.layout7, R.drawable.ic_icon_document_w, sizeTotal, sizeDocuments, sizeOtherFiles + sizeVideos + sizeAudios + sizeImages);
        // Apply theme
        refreshColor();
    }

    /**
     * Update app theme color
     */
    @Override
    public void refreshColor() {
        int c = ThemeColors.getInstance().getPrimaryColor(getContext());
        findViewById(R.id.layout).setBackgroundColor(c);
    }

    /**
     * Weights are fractions of the total. A total of zero or less gives weights of zero, which
     * avoids division by zero. The percent label uses the same fraction as the fore segment.
     */
    private void setStorageGauge(int id, int icon, long sizeTotal, long sizeUsed, long sizePrevious) {
        float weightUsed = (0L < sizeTotal) ? (float) sizeUsed / sizeTotal : 0.0f;
        float weightBack = (0L < sizeTotal) ? (float) sizePrevious / sizeTotal : 0.0f;
        fillStorageRow(findViewById(id), icon, weightBack, weightUsed, StringUtils.formatPercent(weightUsed, 1.0, 0, true), StringUtils.formatBytes(sizeUsed, 1000.0, 1, true));
    }

    private void fillStorageRow(View layout, int iconResId, float weightBack, float weightFore, String text1, String text2) {
        ImageView iconView = (ImageView) layout.findViewById(R.id.image);
        // A zero icon id makes the icon INVISIBLE rather than GONE, so the row keeps its
        // alignment.
        if (0 == iconResId) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setImageResource(iconResId);
        }
        // A weight of zero leaves the layout's own parameters on that segment instead of setting a
        // zero weight.
        if (0.0f < weightBack) {
            layout.findViewById(R.id.layoutGaugeBack).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weightBack));
        }
        if (0.0f < weightFore) {
            layout.findViewById(R.id.layoutGauge).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weightFore));
        }
        if (null != text1) {
            TextView textView1 = (TextView) layout.findViewById(R.id.text1);
            textView1.setText(text1);
            // The percentage label takes the theme color when the row is filled. refreshColor does
            // not recolor it later.
            int c = ThemeColors.getInstance().getPrimaryColor(getContext());
            textView1.setTextColor(c);
        }
        if (null != text2) {
            TextView textView2 = (TextView) layout.findViewById(R.id.text2);
            textView2.setText(text2);
        }
    }

}
