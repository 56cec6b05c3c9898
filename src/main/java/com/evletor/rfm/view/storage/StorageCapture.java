package com.evletor.rfm.view.storage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.view.dialog.CaptureDialog;

/**
 * Handles camera capture results (video, audio, image) for StorageFragment.
 */
class StorageCapture {

    private final Context context;
    private final MainActivity activity;

    // Storage of captured file path
    private Uri capturedUri;

    StorageCapture(Context context, View rootView, StorageFragment fragment, MainActivity activity, Bundle savedInstanceState) {

        // Restoring the URI lets a capture started before the process was recreated still be shown
        // when its result arrives.
        if (savedInstanceState != null) capturedUri = savedInstanceState.getParcelable("captured_uri");
        this.context = context;
        this.activity = activity;

        // Hide capture image path button on start
        ImageView captureView = rootView.findViewById(R.id.imagePathCapture);
        captureView.setVisibility(View.GONE);
    }

    /**
     * The key must match the one read in the constructor.
     */
    void saveState(Bundle outState) {
        // Store file path for Capture after app shut down
        if (capturedUri != null) outState.putParcelable("captured_uri", capturedUri);
    }

    /**
     * Handles capture results: 1001 video, 1002 audio, 1003 image.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed captures are ignored, and so are request codes other than these
        // three.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case 1001:
                showDialog("video", data);
                break;
            case 1002:
                showDialog("audio", data);
                break;
            case 1003:
                showDialog("image", data);
                break;
        }
    }

    private void showDialog(String type, Intent data) {

        CaptureDialog dialog = new CaptureDialog(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {}
        });
        // capturedUri may be null when none was saved.
        dialog.showCapture(type, data, capturedUri, activity);
    }
}
