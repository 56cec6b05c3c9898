/*
 * Tracks process-wide launch state and owns the shared background handlers. The constructor starts
 * up to four worker threads, each wrapped in a Handler, plus one main-thread handler that other
 * classes post to. start() runs the startup checks and queues the caller's callback on the first
 * worker, gated by the started flag that stop() clears. reportLaunch() then sends launch, version,
 * theme and timing events once per start. It stores the start time, which the next launch reads
 * back when it builds its tag.
 */
package com.evletor.rfm;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.logging.AppInfo;
import app.usage.UsageTracker;
import app.task.BackgroundTask;
import app.task.ClipCallback;
import app.util.DeviceInfo;

import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.FavoriteManager;
import com.evletor.rfm.server.StorageManager;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.prompts.Reporter;

/**
 * Pre launch manager for the whole process.
 */
public class AppLauncher {
	private static AppLauncher instance = new AppLauncher();
	/**
	 * Fixed for the process lifetime; getHandler chooses among these, and every index stays below
	 * workers.length.
	 */
	private final Handler[] workers;

	/**
	 * Last index handed out by getHandler(1); guarded by the mainHandler monitor.
	 */
	private int roundRobin = 0;
	private boolean started;
	private boolean contextInitialized;
	/**
	 * Set after the first reportLaunch in this process, so later launches are labelled "revival"
	 * rather than "initial".
	 */
	private boolean wasLaunched;
	private long startTime;

	public final Handler mainHandler;

	private AppLauncher() {
		// Create worker handlers for running tasks in the background
		int count = Runtime.getRuntime().availableProcessors();
		// Capped at four threads: 8 cores gives 4, 2 cores gives 2.
		workers = new Handler[4 < count ? 4 : count];
		for (int n = 0; n < workers.length; n++) {
			HandlerThread thread = new HandlerThread("Worker" + n);
			thread.start();
			workers[n] = new Handler(thread.getLooper());
		}
		mainHandler = new Handler(Looper.getMainLooper());
	}

	private String buildLaunchTag(Context context) {
		// Builds the launch label from install, update, launch and storage values
		long install = UsageTracker.getInstance().daysSinceInstall() / 7;
		// The stored time is in milliseconds; dividing by 1000 gives seconds, which weeksSince
		// expects. It is read before reportLaunch overwrites it, so the tag reflects the previous
		// launch.
		long server = PreferenceStore.getInstance().getLastLaunchTime(context) / 1000;
		// Rounded down to a multiple of ten, e.g. 37 launches becomes 30.
		long launch = (UsageTracker.getInstance().getCount(context, "v0launch") / 10) * 10;
		long drive = UsageTracker.getInstance().getCount(context, "v0D000");
		String local = StorageManager.getInstance().getStorageKey();
		return "i" + install + "v" + weeksSince(server) + "l" + launch + "k" + drive + local;
	}

	private long weeksSince(long serverTime) {
		// Whole weeks from seconds: 1,209,600 elapsed seconds gives 2. A stored time of zero or
		// less yields -1.
		return 0L < serverTime ? (System.currentTimeMillis() / 1000 - serverTime) / (60 * 60 * 24 * 7) : -1L;
	}

	private void runOnWorker(final ClipCallback callback) {
		workers[0].post(new BackgroundTask() {
			@Override
			protected void execute() {
				// Rechecked when the task runs, so a stop() between posting and execution drops
				// the callback.
				if (started) callback.call();
			}
		});
	}

	private String buildStatusCode(Context context) {

		String code = "";
		// Mark unofficial builds
		if (!IntentActions.getPackageName().equals(AppInfo.getPackageName())) code += "p";
		if (DeviceInfo.isEmulator()) code += "e";
		if (0 < UsageTracker.getInstance().getCount(context, "v0D006")) code += "l";
		if (0 < UsageTracker.getInstance().getCount(context, "v0D007")) code += "b";
		// Letters accumulate in a fixed order, e.g. an emulator with a nonzero v0D007 count gives
		// "eb". No flags gives "ok".
		return code.isEmpty() ? "ok" : code;
	}


	// Public static methods
	public static AppLauncher getInstance() {
		return instance;
	}

	// Public methods
	public Handler getHandler(int type) {
		// 1: next worker in turn, 2: last worker, anything else: first worker
		switch (type) {
		default:
			return workers[0];
		case 2:
			return workers[workers.length - 1];
		case 1:
			synchronized (mainHandler) {
				// Increments before indexing, so with four workers successive calls return 1, 2,
				// 3, 0, 1. With a single worker it always returns index 0.
				if (++roundRobin > workers.length - 1) roundRobin = 0;
				return workers[roundRobin];
			}
		}
	}

	void start(final Activity activity, final ClipCallback callback) {
		PromptManager.getInstance().trackScreen(activity, "intro");
		// A repeated start while already started only tracks the screen; the checks and callback
		// are not run again.
		if (!started) {
			started = true;
			// Set startup state variables
			contextInitialized = false;
			startTime = System.currentTimeMillis();

			Reporter.getInstance().logMessage("launch");
			// Run the callback now if the startup checks pass, otherwise the check callback runs it later
			if (PromptManager.getInstance().runStartupChecks(activity, new ClipCallback() {
				@Override
				public boolean call(Object... params) {
					runOnWorker(callback);
					return false;
				}
			})) {
				runOnWorker(callback);
			}
		}
	}

	void stop() {
		started = false;
	}

	void runIfStarted(ClipCallback callback) {
		if (started) callback.call();
	}

	void reportLaunch(Context context) {
		// Runs only once per start(); later calls return without reporting.
		if (!contextInitialized) {
			contextInitialized = true;
			// First launch flag, cleared once read
			boolean known = PreferenceStore.getInstance().isFirstLaunch(context);
			if (known) PreferenceStore.getInstance().setFirstLaunch(context, false);

			// Check app version
			int oldVersion = PreferenceStore.getInstance().getLastVersionCode(context);
			int newVersion = AppInfo.getVersionCode();
			if (oldVersion != newVersion) {
				PreferenceStore.getInstance().setLastVersionCode(context, newVersion);
				// An old value of zero or less is treated as a fresh install and not reported. For
				// example, 41 to 43 sends version_up=2.
				if (0 < oldVersion) PromptManager.getInstance().trackEvent("version", "up", "version_up=" + (newVersion - oldVersion), null);
			}

			String statusCode = buildStatusCode(context);
			PromptManager.getInstance().trackEvent("launch", statusCode, "launch_" + statusCode + "=" + buildLaunchTag(context), getLaunchDelay(context, known));

			// Send the top-level launch count
			UsageTracker.getInstance().incrementCount(context, "v0launch", new UsageTracker.Reporter() {
				@Override
				public void report(String prefix, String action, long count) {
					PromptManager.getInstance().trackEvent(prefix, action, prefix + "_" + action, count);
				}
			});
			int colorIndex = ThemeColors.getInstance().getCurrentThemeIndex(context);
			if (colorIndex != PreferenceStore.getInstance().getReportedThemeIndex(context, 12)) {
				PreferenceStore.getInstance().setReportedThemeIndex(context, colorIndex);
				PromptManager.getInstance().trackEvent("settings", "color", "color=" + ThemeColors.getInstance().getColorResourceName(colorIndex), null);
			}

			// Send launch timing
			if (0 < startTime) {
				// A first launch wins over revival, e.g. a second launch in this process more than
				// 10 s after start, with a positive setup result, logs "revival10s_scan".
				String base = known ? "first" : wasLaunched ? "revival" : "initial";
				if (10000 < System.currentTimeMillis() - startTime) base += "10s";

				if (0 < MainController.getInstance().getSetupResult()) {
					Reporter.getInstance().logPair("launch", base + "_scan");
				}
				else {
					Reporter.getInstance().logPair("launch", base);
				}

				PreferenceStore.getInstance().setLastLaunchTime(context, startTime);
			}
			wasLaunched = true;
		}
	}

	/**
	 * Event value for the launch event: null on a first launch, otherwise the FavoriteManager
	 * count.
	 */
	private Long getLaunchDelay(Context context, boolean known) {
		return known ? null : Long.valueOf(FavoriteManager.getInstance().count(context));
	}
}
