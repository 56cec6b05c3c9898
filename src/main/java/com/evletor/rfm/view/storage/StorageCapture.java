package com.evletor.rfm.view.storage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.evletor.android.rfm.R;
import com.evletor.media.MediaFiles;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.dialog.CaptureDialog;

import java.io.File;

/**
 * Handles camera capture results (video, audio, image) for StorageFragment.
 */
class StorageCapture {

    private final Context context;
    private final MainActivity activity;
    private final StorageFragment fragment;
    private final ImageView captureView;

    // Storage of captured file path
    private Uri capturedUri;

    StorageCapture(Context context, View rootView, StorageFragment fragment, MainActivity activity, Bundle savedInstanceState) {

        // Restoring the URI lets a capture started before the process was recreated still be shown
        // when its result arrives.
        if (savedInstanceState != null) capturedUri = savedInstanceState.getParcelable("captured_uri");
        this.context = context;
        this.activity = activity;
        this.fragment = fragment;

        // Hide capture image path button on start
        captureView = rootView.findViewById(R.id.imagePathCapture);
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

    /**
     * Shows the capture button in the video, audio and image sections; a tap starts the camera or
     * the recorder for that section. Other sections hide it.
     */
    void showFor(final SideMenu.Section section) {
        switch (section) {
            case VIDEO:
                captureView.setImageResource(R.drawable.ic_icon_video_w);
                break;
            case AUDIO:
                captureView.setImageResource(R.drawable.ic_icon_audio_w);
                break;
            case IMAGE:
                captureView.setImageResource(R.drawable.ic_icon_image_w);
                break;
            default:
                captureView.setVisibility(View.GONE);
                return;
        }
        captureView.setVisibility(View.VISIBLE);
        captureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start(section);
            }
        });
    }

    /**
     * Video and image captures are written to a new file in Movies or Pictures, whose URI is kept
     * for the result; the recorder returns its own URI.
     */
    private void start(SideMenu.Section section) {
        Intent intent;
        int requestCode;
        File output;
        switch (section) {
            case VIDEO:
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                requestCode = 1001;
                output = MediaFiles.createOutputFile("VID_", ".mp4", Environment.DIRECTORY_MOVIES);
                break;
            case AUDIO:
                intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                requestCode = 1002;
                output = null;
                break;
            default:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                requestCode = 1003;
                output = MediaFiles.createOutputFile("IMG_", ".jpg", Environment.DIRECTORY_PICTURES);
                break;
        }
        capturedUri = output == null ? null : Uri.fromFile(output);
        // The camera gets a content URI: a file URI handed to another app throws on Android 7 and later.
        if (capturedUri != null) intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + ".files", output))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            StoragePreview.showNoAppDialog(context);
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
