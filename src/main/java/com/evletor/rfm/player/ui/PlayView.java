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
import lib.core.widget.ProgressIndicator;

import com.evletor.android.rfm.R;
import com.evletor.media.PlayerState;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.server.StorageManager;

/**
 * Binds one item's page: artwork, play circle, time label, loading indicator, control panel and
 * the optional video surface.
 */
public class PlayView {

	private final String tag = "PlayView@" + Integer.toHexString(hashCode());
	private final PlayerPanel controller;
	private final PlayerPanel.PlaybackControl playerModel;
	private final View rootView;
	private final Item mediaItem;

	private SurfaceHolder surfaceHolder;
	private final ProgressIndicator loadingIndicator;
	private final TextView timeText;

	public PlayView(final Context context, final View rootView, final Item item, View.OnClickListener onBackgroundClickedListener, final PlayerPanel.PlaybackControl player, PlayerPanel.PagerListener pagerListener, boolean isPlaying, final boolean autoPlay, int screenWidth) {
		this.playerModel = player;
		this.rootView = rootView;
		this.mediaItem = item;

		final ImageView playCircle = (ImageView) rootView.findViewById(R.id.imagePlayCircle);
		playCircle.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				player.play(item, true);
				// controller is assigned later in this constructor. Clicks only arrive after
				// construction finishes.
				controller.play(true);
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
		updateTimeText(context, item, player.isTimeVisible());
		View controllerLayout = rootView.findViewById(R.id.layoutController);
		if (isPlaying) {
			// The footer is hidden when the page opens while already playing.
			controllerLayout.findViewById(R.id.controllerFooter).setVisibility(View.GONE);
		}
		controller = new PlayerPanel(context, controllerLayout, item, player, isPlaying, pagerListener, new PlayerPanel.PanelListener() {

			@Override public void onIdle() {
				loadingIndicator.hide();
				playCircle.setVisibility(View.VISIBLE);
				updateTimeText(context, item, player.isTimeVisible());
			}
			@Override public void onLoading() {
				hideTimeText();
				playCircle.setVisibility(View.GONE);
				loadingIndicator.show(R.drawable.js_progress);
				// surfaceHolder is still null if the surface has not been created yet.
				player.attach(item, surfaceHolder);
			}
			@Override public void onReady() {
				loadingIndicator.hide();
				player.attach(item, surfaceHolder, rootView);
				// Artwork stays visible when there is no surface.
				if (null != surfaceHolder) background.setVisibility(View.GONE);
			}
			@Override public void onError() {
				loadingIndicator.hide();
				playCircle.setVisibility(View.VISIBLE);
				timeText.setText(R.string.error_message_title);
			}
			@Override public void onStarted() { }
			@Override public void onStopped() { }
		});
		controller.setScreenWidth(screenWidth);

		SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.surface);
		// Without a SurfaceView, autoplay starts at once. Otherwise it waits for surfaceCreated so
		// the holder is set first.
		if (null == surfaceView) {
			if (autoPlay) {
				player.play(item, true);
				controller.play(true);
			}
		} else {
			surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override public void surfaceCreated(SurfaceHolder holder) {
					if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "surfaceCreated: " + holder);
					surfaceHolder = holder;
					// An item that is already loaded only resumes the panel. player.play is not
					// called again.
					if (player.isLoaded(item)) {
						controller.play(true);
					} else if (autoPlay) {
						player.play(item, true);
						controller.play(true);
					}
				}
				@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "surfaceChanged: " + holder + " " + format + " " + width + "x" + height + " layout=" + rootView.getWidth() + "x" + rootView.getHeight());
					player.attach(item, surfaceHolder, rootView);
				}
				@Override public void surfaceDestroyed(SurfaceHolder holder) {
					if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "surfaceDestroyed: " + holder);
					// The holder is cleared so later onReady or orientation callbacks never attach
					// a destroyed surface.
					surfaceHolder = null;
					player.attach(item, null);
				}
			});
		}
	}

	private void hideTimeText() {
		timeText.setVisibility(View.GONE);
	}

	public PlayerPanel getController() {
		return controller;
	}

	public PlayerPanel.PlaybackControl getPlayerModel() {
		return playerModel;
	}

	public void onConfigurationChanged(final Configuration config) {
		controller.setScreenWidth(config.screenWidthDp);
		// Skipped when there is no surface. Only portrait and landscape re-attach.
		if (null != surfaceHolder) {
			switch (config.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
			case Configuration.ORIENTATION_LANDSCAPE:
				// The re-attach runs 100 ms later and logs the view size at that time.
				AppLauncher.getInstance().mainHandler.postDelayed(new BackgroundTask() {
					@Override protected void execute() {
						if (RemoteLogger.isActive()) RemoteLogger.verbose(tag, "setOrientation: " + config.orientation + " layout=" + rootView.getWidth() + "x" + rootView.getHeight());
						playerModel.attach(mediaItem, surfaceHolder, rootView);
					}
				}, 100);
				break;
			}
		}
	}

	public void playFromIntent(Intent intent) {
		// A missing "uri" extra passes null.
		controller.load((Uri) intent.getParcelableExtra("uri"),
				          PlayerState.fromIntent(intent));
	}

	private void updateTimeText(Context context, Item mediaItem, boolean isTimeVisible) {
		// Nothing changes when count is 0 or less. The label is "played / count" when a positive
		// duration is stored, otherwise the count alone.
		if (0L < mediaItem.getCount()) {
			String countLabel = DateUtils.formatDuration(mediaItem.getCount());
			long duration = isTimeVisible
					? StorageManager.getInstance().getMediaMetric(context, mediaItem.getDescription(), mediaItem.getDuration()) : 0L;
			String labelTime = 0L < duration ? DateUtils.formatDuration(duration) + " / " + countLabel : countLabel;
			timeText.setText(labelTime);
			// The label is shown only for an item not yet loaded. It is never hidden here.
			if (!playerModel.isLoaded(mediaItem)) timeText.setVisibility(View.VISIBLE);
		}
	}
}
