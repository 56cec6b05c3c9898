/*
 * Window and orientation helpers for an Activity. The wanted orientation is kept as an int extra
 * named "orientation" on the activity's Intent, with 0 meaning nothing is stored. getOrientation
 * reads it and, when allowed, seeds it from the current configuration through initOrientation.
 * invertCurrentOrientation flips that value and requests it with setOrientation. The other helpers
 * set fullscreen or immersive flags and the status bar color, choosing the mechanism by API level.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.image.loader.BitmapUtils;
import app.logging.RemoteLogger;

public class ScreenUtils {
	/**
	 * Seeds the stored orientation from the configuration when none is stored.
	 */
	public static int getOrientation(Activity activity) {
		return getOrientation(activity, true);
	}

	/**
	 * Pixel width and height as reported by the display metrics.
	 */
	public static class Size {
		public int width, height;

		Size(int w, int h) {
			this.width  = w;
			this.height = h;
		}

		@Override
		public String toString() {
			return "Size{" +
				"width="  + width +
				", height=" + height +
				'}';
		}
	}

	public static Size getScreenSize(Activity activity) {
		DisplayMetrics dms = BitmapUtils.getDisplayMetrics(activity);
		Size result = new Size(dms.widthPixels, dms.heightPixels);
		return result;
	}

	/**
	 * Fullscreen hides both system bars and lays content out behind them; LAYOUT_STABLE stays set
	 * in both modes so layout insets don't jump when toggling. Leaving fullscreen clears every
	 * other flag.
	 */
	@TargetApi(19)
	public static void setImmersiveMode(Activity activity, boolean fullscreen) {
		if (fullscreen) {
			activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN	// hide status bar
			);
		} else {
			activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			);
		}
	}

	// requests the orientation opposite to the stored one
	public static int invertCurrentOrientation(Activity activity) {
		// The flipped value is requested but not stored, so a second call reads the same stored
		// value and requests the same orientation again.
		int currentOrientation = invertOrientation(getOrientation(activity));
		return setOrientation(activity, currentOrientation);
	}

	/**
	 * Returns the stored extra. A 0, which is also the value when the extra is absent, triggers
	 * initOrientation only when initIfMissing is set; otherwise 0 is returned.
	 */
	public static int getOrientation(Activity activity, boolean initIfMissing) {
		Intent intent = activity.getIntent();
		int result = intent.getIntExtra("orientation", 0);
		if (result == 0 && initIfMissing) {
			result = initOrientation(activity);
		}
		return result;
	}

	public static void setFullscreen(Activity activity, boolean fullscreen) {
		// Before API 19 the window flags are used instead, adding one of the pair and clearing the
		// other so both are never set.
		if (DeviceInfo.isApi19OrLater()) {
			setImmersiveMode(activity, fullscreen);
		} else {
			if (fullscreen) {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} else {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/**
	 * Returns whether the color could be applied. The translucent-status flag is cleared and
	 * bar-background drawing is enabled because the window only paints the status bar color under
	 * those settings.
	 */
	public static boolean setStatusBarColor(Activity activity, int color) {
		if (DeviceInfo.isApi21OrLater()) {
			Window w = activity.getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(color);
			return true;
		}
		return false;
	}

	/**
	 * Only portrait and landscape change the requested orientation; any other value is only logged
	 * and handed back unchanged.
	 */
	public static int setOrientation(Activity activity, int orientation) {
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;

			case Configuration.ORIENTATION_LANDSCAPE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
		}

		if (RemoteLogger.isActive()) {
			RemoteLogger.verbose("JSScreen", "change orientation: " + getOrientationName(orientation) + " " + activity);
		}

		return orientation;
	}

	/**
	 * Stores whatever the configuration reports now; if that is 0 (undefined), the next
	 * getOrientation finds nothing stored and initialises again.
	 */
	public static int initOrientation(Activity activity) {
		int orientation = activity.getResources().getConfiguration().orientation;

		if (RemoteLogger.isActive()) {
			RemoteLogger.verbose("JSScreen", "init orientation: " + getOrientationName(orientation) + " " + activity);
		}

		storeOrientation(activity, orientation);
		return orientation;
	}

	public static int storeOrientation(Activity activity, int orientation) {
		if (RemoteLogger.isActive()) {
			RemoteLogger.verbose("JSScreen", "set orientation: " + getOrientationName(orientation) + " " + activity);
		}

		// The value is then visible to getOrientation for as long as the activity keeps this
		// Intent.
		activity.getIntent().putExtra("orientation", orientation);
		return orientation;
	}

	public static String getOrientationName(int orientation) {
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				return "portrait";

			case Configuration.ORIENTATION_LANDSCAPE:
				return "landscape";
		}

		return "undefined";
	}

	/**
	 * Swaps portrait and landscape; any other value comes back as it was.
	 */
	public static int invertOrientation(int orientation) {
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				return Configuration.ORIENTATION_LANDSCAPE;

			case Configuration.ORIENTATION_LANDSCAPE:
				return Configuration.ORIENTATION_PORTRAIT;
		}

		return orientation;
	}


}
