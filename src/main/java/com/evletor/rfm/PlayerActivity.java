/*
 * Shows one media item full-window. onCreate builds a FileItem from the launching intent's URI and
 * extras, inflates an audio or video preview into the player area and hands it to a PlayView along
 * with the shared PlayerInstance. A tap on the player toggles the footer, and the PagerListener
 * callbacks keep the footer's visibility and background in step with whichever PageHolder is
 * attached. Player events broadcast through PlayerInstance are posted to handler 0 and replayed
 * into the PlayView. Leaving the screen pauses the shared player in onStop and stops it in
 * onDestroy, while the full-screen flag survives recreation through the saved bundle.
 */
package com.evletor.rfm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.usage.UsageTracker;
import app.util.DeviceInfo;
import app.util.ScreenUtils;

import com.evletor.android.rfm.R;
import com.evletor.media.JsMediaPlayer;
import com.evletor.media.MediaScanner;
import com.evletor.rfm.item.FileItem;
import com.evletor.rfm.player.ui.PlayControl.PageHolder;
import com.evletor.rfm.player.ui.PlayControl.PagerListener;
import com.evletor.rfm.player.ui.PlayView;
import com.evletor.rfm.prompts.PromptManager;

import java.io.File;

public class PlayerActivity extends Activity implements PagerListener {

    /**
     * The hash suffix tells several live instances apart in the remote log.
     */
    private final String logTag = "PlayerActivity@" + Integer.toHexString (hashCode ());

    private PlayView playerController;
    /**
     * Set in onPageReady and cleared in onPageStopped, so it is null while no page is attached;
     * the footer toggle checks it for that reason before calling onShow or onHide.
     */
    private PageHolder previewWindow;

    private View footerView;
    private ImageView fullScreenButton;
    private ImageView orientationButton;
    /**
     * Set from the intent or the saved bundle in restoreFullScreen, flipped by toggleFullScreen
     * and written back in onSaveInstanceState.
     */
    private boolean fullScreen;

    /**
     * Registered through PlayerInstance in onCreate and unregistered in onDestroy. The work is
     * posted to handler 0 rather than done in onReceive, and a missing action becomes the empty
     * string because a switch on a null String throws.
     */
    private final BroadcastReceiver playerEventReceiver = new BroadcastReceiver () {
        @Override public void onReceive (final Context context, final Intent intent) {

            AppLauncher.getInstance ().getHandler (0).post (new BackgroundTask () {
                @Override protected void execute () {
                    final String action = intent.getAction () == null ? "" : intent.getAction ();
                    switch (action) {
                    case "com.evletor.android.rfm.PLAYER_EVENT":
                        // playerController is assigned in onCreate before this receiver is
                        // registered.
                        playerController.playFromIntent (intent);
                        break;
                    }
                }
            });
        }
    };

    @Override public void onConfigurationChanged (final Configuration newConfig) {
        super.onConfigurationChanged (newConfig);
        if (RemoteLogger.isActive ()) {
            RemoteLogger.verbose (logTag, "onConfigurationChanged: " + newConfig);
        }

        // Android calls this only when the activity handles the change itself and is not
        // recreated, so the stored orientation, the icon and the PlayView are all updated here.
        ScreenUtils.storeOrientation (this, newConfig.orientation);
        updateOrientationIcon (newConfig.orientation);

        if (playerController != null) {
            playerController.onConfigurationChanged (newConfig);
        }
    }

    @Override protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        PromptManager.getInstance ().init (this);

        if (RemoteLogger.isActive ()) {
            RemoteLogger.verbose (logTag, "onCreate: " + savedInstanceState);
        }

        final Intent extras = getIntent ();
        if (RemoteLogger.isActive ()) {
            RemoteLogger.verbose (logTag, "data: " + extras);
        }

        // Without a data URI there is nothing to play, so the activity finishes before any view or
        // receiver is set up.
        final Uri uri = extras.getData ();
        if (uri == null) {
            finish ();
            return;
        }

        // Both are applied before setContentView. initOrientation acts only on a fresh start, so a
        // restored activity keeps its current orientation.
        initOrientation (savedInstanceState);
        restoreFullScreen (savedInstanceState);

        setContentView (R.layout.activity_player);

        final String path = MediaScanner.getPathForUri (this, uri);
        // If the URI resolves to a file path, the item is built from that File; otherwise it is
        // built from the intent itself.
        final FileItem item = path == null ? new FileItem (extras, false, true) : new FileItem (this, new File (path), false, true);
        // PlayerService.showNotification posts a notification only for readOnly items, and it
        // passes these three extras back in the intent that reopens this activity.
        item.readOnly = extras.getBooleanExtra ("extra_background", false) || PlayerInstance.getInstance (this).isCurrent (item);
        // PlayerService derives the notification IDs and request codes from this count.
        item.itemCount = extras.getIntExtra ("extra_notification", 0);
        item.directory = extras.getBooleanExtra ("extra_rfm", false);
        // mimeType is replaced by a marker string chosen by extra_rfm: true gives "player" and
        // false gives "another".
        if (item.directory) {
            item.mimeType = "player";
        } else {
            item.mimeType = "another";
        }

        final RelativeLayout layoutPlayer = (RelativeLayout) findViewById (R.id.layoutPlayer);
        // Because a root is given, inflate attaches the preview and returns layoutPlayer itself,
        // so container is the player area and not the preview's own root.
        final View container = LayoutInflater.from (this).inflate (item.loaded ? R.layout.preview_audio : R.layout.preview_video, layoutPlayer);
        footerView = findViewById (R.id.layoutPlayerFooter);

        fullScreenButton = (ImageView) findViewById (R.id.imageFullscreen);
        fullScreenButton.setOnClickListener (new View.OnClickListener () {
            @Override public void onClick (View v) {
                toggleFullScreen ();
            }
        });
        // Uses the fullScreen value that restoreFullScreen has already set.
        updateFullScreenIcon (fullScreen);

        orientationButton = (ImageView) findViewById (R.id.imageOrientation);
        orientationButton.setOnClickListener (new View.OnClickListener () {
            @Override public void onClick (View v) {
                toggleOrientation ();
            }
        });
        updateOrientationIcon (getResources ().getConfiguration ().orientation);

        // An explicit orientation extra overrides whatever initOrientation chose.
        if (extras.hasExtra ("extra_orientation")) {
            ScreenUtils.setOrientation (this, extras.getIntExtra ("extra_orientation", getResources ().getConfiguration ().orientation));
        }

        // The click listener shows or hides the footer and tells the attached page, if there is
        // one, which state it is now in. This activity is also passed as the PagerListener.
        playerController = new PlayView (this, container, item, new View.OnClickListener () {
            @Override public void onClick (View v) {
                if (footerView.getVisibility () == View.VISIBLE) {
                    footerView.setVisibility (View.GONE);
                    if (previewWindow != null) {
                        previewWindow.onHide ();
                    }
                } else {
                    footerView.setVisibility (View.VISIBLE);
                    if (previewWindow != null) {
                        previewWindow.onShow ();
                    }

                }
            }
        }, PlayerInstance.getInstance (this), this, false, true, getResources ().getConfiguration ().screenWidthDp);

        // Registered only after playerController exists, because the receiver's task calls into
        // it.
        PlayerInstance.getInstance (this).registerEventReceiver (this, playerEventReceiver);

        final TextView titleView = (TextView) findViewById (R.id.textFooterName);
        final TextView dateView = (TextView) findViewById (R.id.textFooterPath);
        titleView.setText (item.getDisplayName ());
        dateView.setText (item.typeLabel);
    }

    @Override protected void onDestroy () {
        super.onDestroy ();
        if (RemoteLogger.isActive ()) {
            RemoteLogger.verbose (logTag, "onDestroy");
        }
        // The receiver is removed first and then any active shared player is stopped, so playback
        // does not outlive the screen.
        PlayerInstance.getInstance (this).unregisterEventReceiver (this, playerEventReceiver);
        if (PlayerInstance.getInstance (this).hasActivePlayer ()) {
            PlayerInstance.getInstance (this).sendCommand (JsMediaPlayer.PlayerAction.STOP);
        }
    }

    @Override protected void onSaveInstanceState (final Bundle outState) {
        super.onSaveInstanceState (outState);
        if (RemoteLogger.isActive ()) {
            RemoteLogger.verbose (logTag, "onSaveInstanceState: " + outState);
        }

        // restoreFullScreen reads this key back; on a fresh start it reads the intent extra of the
        // same name instead.
        outState.putBoolean ("extra_full_screen", fullScreen);
    }

    @Override protected void onStart () {
        super.onStart ();
        PromptManager.getInstance ().trackScreen (this, "player");
        // onStop closes the session under the same "v0player" name.
        UsageTracker.getInstance ().startSession (this, "v0player");
    }

    @Override protected void onStop () {
        super.onStop ();

        // Stopping the activity only pauses the shared player; the full STOP is left to onDestroy.
        if (PlayerInstance.getInstance (this).hasActivePlayer ()) {
            PlayerInstance.getInstance (this).sendCommand (JsMediaPlayer.PlayerAction.PAUSE);
        }
        // Each timing is forwarded with a label that joins category and event; for example,
        // category "a" and event "b" give "a_b".
        UsageTracker.getInstance ().stopSession (this, "v0player", new UsageTracker.Reporter () {
            @Override public void report (final String category, final String event, final long milliseconds) {
                PromptManager.getInstance ().trackEvent (category, event, category + "_" + event, milliseconds);
            }
        });
    }

    @Override public void onPageReady (final PageHolder holder, final int index) {
        // Remembered so that the footer toggle can show or hide this page.
        previewWindow = holder;

        // A colour of 0 is fully transparent, so the footer does not cover the attached page. The
        // gradient comes back in onPageStopped.
        footerView.setBackgroundColor (0);
        // A page that arrives while the footer is visible is shown at once, keeping the two in
        // step.
        if (footerView.getVisibility () == View.VISIBLE) {
            holder.onShow ();
        }
    }

    @Override public void onPageChanged (final PageHolder holder, final int index) {
        // After a page change the page and the footer are both hidden, so the next tap on the
        // player shows them together.
        holder.onHide ();

        if (footerView.getVisibility () == View.VISIBLE) {
            footerView.setVisibility (View.GONE);
        }
    }

    @Override public void onPageStopped (final PageHolder holder, final int index) {
        // Cleared so that the footer toggle no longer calls into a stopped page.
        previewWindow = null;

        footerView.setBackgroundResource (R.drawable.xml_gradient_bottom);

        holder.onHide ();
    }

    /**
     * The saved value wins over the intent extra, so a toggle made before recreation survives.
     */
    private void restoreFullScreen (final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            fullScreen = getIntent ().getBooleanExtra ("extra_full_screen", false);
        } else {
            fullScreen = savedInstanceState.getBoolean ("extra_full_screen", false);
        }
        // From API 19 the icon is refreshed whenever system UI visibility changes, which is why
        // toggleFullScreen updates it directly only on older versions.
        if (DeviceInfo.isApi19OrLater ()) {
            getWindow ().getDecorView ().setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener () {
                @Override public void onSystemUiVisibilityChange (final int visibility) {
                    if (DeviceInfo.isApi19OrLater ()) {
                        boolean isFullScreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                        // the icon always follows the stored full-screen state
                        if (isFullScreen != fullScreen) {
                            isFullScreen = fullScreen;
                        }
                        updateFullScreenIcon (isFullScreen);
                    }
                }
            });
        }
        // Applied on every create, whether fresh or restored.
        ScreenUtils.setFullscreen (this, fullScreen);
    }

    private void initOrientation (final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            ScreenUtils.initOrientation (this);
        }
    }

    private void toggleOrientation () {
        ScreenUtils.invertCurrentOrientation (this);
    }

    private void toggleFullScreen () {
        // Flipping false to true enters full screen; the icon follows through the visibility
        // listener on API 19 and later, or in the line below on older versions.
        fullScreen = !fullScreen;
        ScreenUtils.setFullscreen (this, fullScreen);
        if (!DeviceInfo.isApi19OrLater ()) {
            updateFullScreenIcon (fullScreen);
        }
    }

    private void updateFullScreenIcon (final boolean updatedFullScreen) {
        if (updatedFullScreen) {
            fullScreenButton.setImageResource (R.drawable.ic_button_fullscreen_exit);
        } else {
            fullScreenButton.setImageResource (R.drawable.ic_button_fullscreen);
        }
    }

    /**
     * Orientations other than portrait and landscape leave the icon unchanged.
     */
    private void updateOrientationIcon (final int orientation) {
        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            orientationButton.setImageResource (R.drawable.ic_button_screen_rotation);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            orientationButton.setImageResource (R.drawable.ic_button_screen_rotation);
            break;
        }
    }
}
