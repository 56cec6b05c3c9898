/*
 * Builds the page for one media item on a given root view. It wires a play circle, a background
 * image, a loading indicator, a time label and a PlayControl, then maps PlayControl's state
 * callbacks onto the visibility of those views. The surfaceHolder field follows the SurfaceView
 * lifecycle: it is set on creation and cleared on destruction. It is passed to the player for
 * display and video fitting. Playback starts from a play-circle click, right away on autoPlay when
 * the layout has no surface, or once the surface exists.
 */
package com.evletor.rfm.player.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.util.DateUtils;
import lib.common.widget.ProgressIndicator;

import com.evletor.android.rfm.R;
import com.evletor.media.JsMediaPlayer.PlayerState;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.server.StorageManager;

public class PlayView {

	private final String tag = "PlayView@" + Integer.toHexString(hashCode());
	private final PlayControl controller;
	private final PlayControl.PlayerHost playerModel;
	private final View rootView;
	private final Item mediaItem;

	/**
	 * Stays null until surfaceCreated and again after surfaceDestroyed. Callbacks read it when
	 * they run, so they may see null.
	 */
	private SurfaceHolder surfaceHolder;
	private final ProgressIndicator loadingIndicator;
	private final TextView timeText;

	public PlayView(final Context context, final View rootView, final Item item, View.OnClickListener onBackgroundClickedListener, final PlayControl.PlayerHost player, PlayControl.PagerListener pagerListener, boolean isPlaying, final boolean autoPlay, int screenWidth) {
		this.playerModel = player;
		this.rootView = rootView;
		this.mediaItem = item;

		final ImageView playCircle = (ImageView) rootView.findViewById(R.id.imagePlayCircle);
		// The click handler uses the controller field, which is assigned further down this
		// constructor. This is fine because a click can only arrive after construction.
		playCircle.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				player.loadItem(item, true);
				controller.createIfNeeded(true);
			}
		});
		final ImageView background = (ImageView) rootView.findViewById(R.id.imageBackground);
		Item.load(context, background, item,
				0, 0,
				AppLauncher.getInstance().mainHandler,
				AppLauncher.getInstance().getHandler(1),
				AppLauncher.getInstance().getHandler(2),
				null, null);

		loadingIndicator = new ProgressIndicator(rootView.findViewById(R.id.jsLayoutProgress), true);
		loadingIndicator.setListener(onBackgroundClickedListener);
		rootView.setOnClickListener(onBackgroundClickedListener);

		timeText = (TextView) rootView.findViewById(R.id.textPlayTime);
		updateTimeText(context, item, player.isAutoHide());
		View controllerLayout = rootView.findViewById(R.id.layoutController);
		if (isPlaying) {
			controllerLayout.findViewById(R.id.controllerFooter).setVisibility(View.GONE);
		}
		// The callbacks below reuse this constructor's item, context and views, so the view shows
		// only this item's state.
		controller = new PlayControl(context, controllerLayout, item, player, isPlaying, pagerListener, new PlayControl.StateCallbacks() {

			@Override public void onStopped() {
				loadingIndicator.hide();
				playCircle.setVisibility(View.VISIBLE);
				// The time label is rebuilt on stop because the stored played position may have
				// changed.
				updateTimeText(context, item, player.isAutoHide());
			}
			@Override public void onCreated() {
				hideTimeText();
				playCircle.setVisibility(View.GONE);
				loadingIndicator.show(R.drawable.js_progress);
				// surfaceHolder may still be null here if the surface has not been created yet.
				player.setDisplay(item, surfaceHolder);
			}
			@Override public void onPrepared() {
				loadingIndicator.hide();
				player.fitVideoToView(item, surfaceHolder, rootView);
				// Without a surface, as on an audio-only layout, the background image stays
				// visible.
				if (null != surfaceHolder) background.setVisibility(View.GONE);
			}
			@Override public void onError() {
				loadingIndicator.hide();
				playCircle.setVisibility(View.VISIBLE);
				// On error the time label shows the error title instead of the time.
				timeText.setText(R.string.error_message_title);
			}
			@Override public void onPlaying() { }
			@Override public void onPaused() { }
		});
		controller.updateGhostViews(screenWidth);

		SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.surface);
		// A layout without a SurfaceView can start autoplay at once. With a surface, starting
		// waits for surfaceCreated so the player can get a holder.
		if (null == surfaceView) {
			if (autoPlay) {
				player.loadItem(item, true);
				controller.createIfNeeded(true);
			}
		} else {
			surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override public void surfaceCreated(SurfaceHolder holder) {
					if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "surfaceCreated: " + holder);
					surfaceHolder = holder;
					// If this item is already the player's current one, only the controller is
					// attached, without reloading. Otherwise it loads only when autoPlay is set.
					if (player.isCurrent(item)) {
						controller.createIfNeeded(true);
					} else if (autoPlay) {
						player.loadItem(item, true);
						controller.createIfNeeded(true);
					}
				}
				@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "surfaceChanged: " + holder + " " + format + " " + width + "x" + height + " layout=" + rootView.getWidth() + "x" + rootView.getHeight());
					player.fitVideoToView(item, surfaceHolder, rootView);
				}
				@Override public void surfaceDestroyed(SurfaceHolder holder) {
					if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "surfaceDestroyed: " + holder);
					// The field is cleared before detaching the display, so later fit or
					// setDisplay calls from callbacks see null.
					surfaceHolder = null;
					player.setDisplay(item, null);
				}
			});
		}
	}

	private void hideTimeText() {
		timeText.setVisibility(View.GONE);
	}

	public PlayControl getController() {
		return controller;
	}

	public PlayControl.PlayerHost getPlayerModel() {
		return playerModel;
	}

	/**
	 * The video is refit only when a surface exists and the orientation is portrait or landscape.
	 * The refit waits 100 ms on the main handler rather than running inside this callback, so it
	 * reads the root view's size after the delay.
	 */
	public void onConfigurationChanged(final Configuration config) {
		controller.updateGhostViews(config.screenWidthDp);
		if (null != surfaceHolder) {
			switch (config.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
			case Configuration.ORIENTATION_LANDSCAPE:
				AppLauncher.getInstance().mainHandler.postDelayed(new BackgroundTask() {
					@Override protected void execute() {
						if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "setOrientation: " + config.orientation + " layout=" + rootView.getWidth() + "x" + rootView.getHeight());
						playerModel.fitVideoToView(mediaItem, surfaceHolder, rootView);
					}
				}, 100);
				break;
			}
		}
	}

	public void playFromIntent(Intent intent) {
		// The Uri comes from the "uri" parcelable extra. The player state is parsed from the same
		// intent, and both go to the controller.
		controller.onUriEvent((Uri) intent.getParcelableExtra("uri"),
				          PlayerState.fromIntent(intent));
	}

	private void updateTimeText(Context context, Item mediaItem, boolean isTimeVisible) {
		// Nothing changes when the duration is 0 or less. The label is "played / duration" when a
		// positive played position is stored, otherwise the duration alone.
		if (0L < mediaItem.getDuration()) {
			String durationLabel = DateUtils.formatDuration(mediaItem.getDuration());
			// The played position is read from storage only when the player's auto-hide flag is
			// set; otherwise it is 0 and only the duration is shown.
			long played = isTimeVisible
					? StorageManager.getInstance().getMediaMetric(context, mediaItem.getDescription(), mediaItem.getMediaId()) : 0L;
			String labelTime = 0L < played ? DateUtils.formatDuration(played) + " / " + durationLabel : durationLabel;
			timeText.setText(labelTime);
			// The label is made visible only when this item is not the current one. This method
			// never hides it.
			if (!playerModel.isCurrent(mediaItem)) timeText.setVisibility(View.VISIBLE);
		}
	}
}
