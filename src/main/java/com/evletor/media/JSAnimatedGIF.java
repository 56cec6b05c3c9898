/*
 * Plays an animated GIF inside a custom view. loadMovie decodes the file into a Movie, either on
 * the calling thread or on a worker thread, and reports success through the callback. onDraw then
 * draws the frame matching the time elapsed since the first draw, centred on the canvas. It
 * invalidates itself after each frame so the animation keeps redrawing. The decoded width, height
 * and duration are cached in fields that the getters read.
 */
package com.evletor.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.task.ClipCallback;

import java.io.File;

public class JSAnimatedGIF extends View {

	public long getMovieDuration() {
		return movieDuration;
	}

	public int getMovieHeight() {
		return movieHeight;
	}

	public int getMovieWidth() {
		return movieWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.drawColor(Color.TRANSPARENT);
		super.onDraw(canvas);
		final long now = SystemClock.uptimeMillis();

		// Zero means "not started", so the animation clock starts at the first draw rather than at
		// load time.
		if (drawStartTime == 0) {
			drawStartTime = now;
		}
		if (movie != null) {
			long duration = movie.duration();
			// A zero duration would make the modulo below divide by zero, so a one-second loop is
			// used instead.
			if (duration == 0) {
				duration = 1000;
			}
			// Gives the position within the loop; for example, 2500 ms elapsed with a 1000 ms
			// movie gives a frame time of 500.
			final int relTime = (int) ((now - drawStartTime) % duration);

			movie.setTime(relTime);

			// Centres the movie. When the movie is wider or taller than the canvas the offset goes
			// negative and is clamped to 0 below, pinning the movie to the left or top edge.
			int left = (canvas.getWidth() - movieWidth) / 2;
			int top = (canvas.getHeight() - movieHeight) / 2;
			movie.draw(canvas, left > 0 ? left : 0, top > 0 ? top : 0);
			// Asks for another draw straight away, so the animation runs continuously while a
			// movie is set.
			this.invalidate();
		}
	}

	public JSAnimatedGIF(Context context) {
		super(context);
	}

	public JSAnimatedGIF(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JSAnimatedGIF(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void loadMovie(final File file, boolean async, final ClipCallback listener) {
		// If the file is missing, nothing happens and the listener is never called.
		if (file.exists()) {
			// Forces software rendering for this view before the movie is drawn.
			setLayerType(LAYER_TYPE_SOFTWARE, null);
			setFocusable(true);
			if (async) {
				new Thread(new BackgroundTask() {
					@Override
					protected void execute() {
						// In async mode the listener runs on the worker thread, and the redraw is
						// posted to the view's thread only when decoding succeeded.
						if (decodeMovie(file, listener)) {
							JSAnimatedGIF.this.post(new BackgroundTask() {
								@Override
								protected void execute() {
									invalidate();
								}
							});
						}
					}
				}).start();
			} else {
				decodeMovie(file, listener);
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// PRIVATE
	// //////////////////////////////////////////////////////////////////////////
	final private String logTag = "JSAnimatedGIF@" + Integer.toHexString(hashCode());
	private Movie movie;
	private int movieWidth;
	private int movieHeight;
	private long movieDuration;
	private long drawStartTime;

	private boolean decodeMovie(File file, ClipCallback listener) {
		movie = Movie.decodeFile(file.getPath());
		// decodeFile returns null for files it cannot decode
		movieWidth = movie != null ? movie.width() : 0;
		movieHeight = movie != null ? movie.height() : 0;
		movieDuration = movie != null ? movie.duration() : 0;
		if (RemoteLogger.isActive()) {
			RemoteLogger.verbose(logTag, "decode: width=" + movieWidth + " height=" + movieHeight + " duration=" + movieDuration
					+ " file=" + file);
		}
		// Success needs a positive width, height and duration, so a file that decodes with zero
		// duration reports false even though onDraw could still show it with its one-second
		// fallback.
		boolean succeeded = (0 < movieWidth && 0 < movieHeight && 0 < movieDuration);
		if (listener != null) {
			listener.call(succeeded);
		}
		return succeeded;
	}
}
