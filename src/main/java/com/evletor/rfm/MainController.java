/*
 * Keeps one process-wide record of the clock text, the battery readings and the time any of them
 * last changed, and runs the app's startup setup so that only one caller does the work at a time.
 * Power and tick intents, refreshClock and doSetup all read the sticky battery broadcast through
 * updateBattery into updateBatteryState, which keeps only valid, changed values and stamps
 * lastUpdateTime through markUpdated. Readers poll that stamp with hasTimeChangedSince to learn
 * that something changed. setup claims the run through beginSetup under stateLock, and other
 * callers sleep-poll until the owner clears the flag in its finally block. doSetup compares stored
 * version and doc-root data, prepares the doc root, rescans storage and keeps the rescan result
 * for getSetupResult.
 */
package com.evletor.rfm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import app.logging.AppInfo;
import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.util.DateUtils;

import com.evletor.media.MediaScanner.ScanProgressListener;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.BitmapCache;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.server.CookieUtil;
import com.evletor.rfm.server.LocalHost;
import com.evletor.rfm.server.StorageDocRoot;
import com.evletor.rfm.server.StorageManager;
import com.evletor.rfm.view.dialog.PortDialog;

import java.io.IOException;

public class MainController {
    private final String logTag = "MainController@" + Integer.toHexString(hashCode());
    /**
     * Created eagerly when the class loads, so the constructor, and its CookieUtil call, run once
     * per process.
     */
    private static MainController INSTANCE = new MainController();
    private final Object stateLock = new Object();
    /**
     * Minute text in h:mm form. It stays null until the first refreshClock, so that first call
     * always counts as a change.
     */
    private volatile String lastTimeText;
    /**
     * Wall-clock milliseconds of the last clock or battery change. Readers compare it by equality
     * only, through hasTimeChangedSince.
     */
    private volatile long lastUpdateTime;
    /**
     * The four battery fields hold the last valid reading and stay 0 until a broadcast supplies a
     * value of 0 or more.
     */
    private volatile int batteryStatus;
    private volatile int batteryLevel;
    private volatile int batteryScale;
    private volatile int batteryPlugged;
    /**
     * Value returned by the storage rescan in the last doSetup that completed. Callers that only
     * waited for another setup do not get it directly.
     */
    private volatile int setupResult;
    /**
     * Set only under stateLock in beginSetup, but cleared without the lock by the owning setup
     * call. Waiters read it through volatile.
     */
    private volatile boolean setupRunning;
    private volatile boolean setupDone;
    private final LocalHost notifier = new LocalHost();

    /**
     * The caller passes the stamp it last read from getLastUpdateTime. For example, holding 1000
     * while the field is now 1500 gives true. Two changes within the same millisecond read as no
     * change.
     */
    public boolean hasTimeChangedSince(long updateTime) {
        return lastUpdateTime != updateTime;
    }

    int getSetupResult() {
        return setupResult;
    }

    public int getBatteryPlugged() {
        return batteryPlugged;
    }

    void onPowerIntent(Context context, Intent intent) {
        if (RemoteLogger.isActive()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.evletor.android.rfm.DEBUG_EVENT")
                            .putExtra("text", intent.getAction()));
        }
        // Reading the battery on every power intent keeps plugged and status current without a
        // separate receiver.
        updateBattery(context);
    }

    /**
     * Returns true when a setup is already running, meaning the caller must not run it. Returns
     * false when the caller has just taken ownership. Testing and setting under the lock stops two
     * callers from both claiming the run.
     */
    private boolean beginSetup() {
        synchronized (stateLock) {
            if (setupRunning) {
                return true;
            }
            setupRunning = true;
        }
        return false;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getBatteryScale() {
        return batteryScale;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Returns true only when the formatted minute differs from the stored one, for example "9:41"
     * becoming "9:42". Only then does it stamp the change and reread the battery. Calls within the
     * same minute do nothing.
     */
    public boolean refreshClock(Context context) {
        String text = DateUtils.formatNow("h:mm");
        if (!text.equals(lastTimeText)) {
            lastTimeText = text;
            markUpdated();
            updateBattery(context);
            return true;
        }
        return false;
    }

    void onTickIntent(Context context, Intent intent) {
        if (RemoteLogger.isActive()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.evletor.android.rfm.DEBUG_EVENT")
                            .putExtra("text", intent.getAction()));
        }
        updateBattery(context);
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    public String getLastTimeText() {
        return lastTimeText;
    }

    public void markUpdated() {
        lastUpdateTime = System.currentTimeMillis();
    }

    boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Private so that getInstance's eager instance is the only one.
     */
    private MainController() {
        CookieUtil.test(false);
    }

    // Reads the sticky battery broadcast without registering a receiver
    private void updateBattery(Context context) {
        updateBatteryState(context, context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    /**
     * Called only by the setup owner. Settings writes here come before the doc-root preparation
     * and the rescan, so these run with the update flag worked out for this launch.
     */
    private void doSetup(Context context, boolean force, final ScanProgressListener scanListener)
            throws IOException {
        // The value from getLastVersionCode is taken as the last seen version code. Any difference from
        // the running version counts as an update.
        int lastVersion = PreferenceStore.getInstance().getLastVersionCode(context);
        int thisVersion = AppInfo.getVersionCode();
        boolean appUpdated = lastVersion != thisVersion;
        // The stored revision is compared with "1" and then overwritten with it, so a mismatch
        // triggers the refresh once and the next launch sees no change.
        boolean roomChanged = !PreferenceStore.getInstance().getDocRootRevision(context).equals(
                "1");
        if (roomChanged) {
            PreferenceStore.getInstance().setDocRootRevision(context, "1");
        }
        // A new version code or a new doc-root revision both refresh the resource timestamp and
        // are passed on to prepare as a single flag.
        if (appUpdated || roomChanged) {
            PreferenceStore.getInstance().setResourceTimestamp(context,
                    System.currentTimeMillis());
        }
        if (PreferenceStore.getInstance().isFirstLaunch(context)) {
            PortDialog.randomizePort(context);
        }
        LocaleManager.getInstance().initIfNeeded(context);
        StorageDocRoot.getInstance().prepare(context, appUpdated || roomChanged);
        setupResult = StorageManager.getInstance().rescan(context, scanListener, force);
        // When the minute text has not changed, refreshClock skips the battery, so it is read here
        // directly. Setup therefore always ends with a fresh battery reading.
        if (!refreshClock(context)) {
            updateBattery(context);
        }
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "setup done " + force);
        }
    }

    /**
     * firstTime, not force, is passed to doSetup as its force flag, which reaches the storage
     * rescan. Here force is only logged. onScanStart and onScanEnd bracket every path, including
     * waiting and failure.
     */
    public void setup(final Context context, final boolean force, boolean firstTime,
            final ScanProgressListener scanListener,
            Handler handler) {
        boolean owner = false;
        try {
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(logTag, "setup: " + setupRunning + " " + force);
            }

            if (scanListener != null) {
                scanListener.onScanStart();
            }

            // A waiter returns once the owner finishes. It does not run setup itself and does not
            // set setupDone.
            if (beginSetup()) {
                // Another caller is already running the setup; wait for it to finish
                while (setupRunning) {
                    SystemClock.sleep(1000);
                }
            } else {
                owner = true;
                if (handler != null) {
                    // Disk-cache setup is posted to the handler, so it runs on that handler's
                    // thread alongside doSetup, which runs on the calling thread.
                    handler.post(new BackgroundTask() {
                        @Override
                        protected void execute() {
                            BitmapCache.getInstance().initDiskCache(context);
                        }
                    });
                }

                doSetup(context, firstTime, scanListener);
                // Reached only when doSetup returns normally. An IOException leaves setupDone as
                // it was, and nothing here resets it to false.
                setupDone = true;
            }
        } catch (IOException e) {
            // Only IOException is caught. Other exceptions pass out after the finally block has
            // released the run.
            RemoteLogger.warn(logTag, e);
        } finally {
            // Cleared by the caller that ran it, so waiters stop polling and a later call can run
            // setup again.
            if (owner) {
                setupRunning = false;
            }
            if (scanListener != null) {
                scanListener.onScanEnd();
            }
        }
    }

    /**
     * -1 is the default for a missing extra, so negative values never overwrite a stored reading.
     * Any accepted difference stamps lastUpdateTime once. The log text uses this broadcast's
     * values, for example status charging, plugged 1 (AC), 80 of 100 gives "charging ac 80/100"
     * followed by the action.
     */
    void updateBatteryState(Context context, Intent batteryStatus) {

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean changed = false;
        if (-1 < status && this.batteryStatus != status) {
            changed = true;
            this.batteryStatus = status;
        }
        if (-1 < level && this.batteryLevel != level) {
            changed = true;
            this.batteryLevel = level;
        }
        if (-1 < scale && this.batteryScale != scale) {
            changed = true;
            this.batteryScale = scale;
        }
        if (-1 < plugged && batteryPlugged != plugged) {
            changed = true;
            batteryPlugged = plugged;
        }
        if (changed) {
            markUpdated();
            if (RemoteLogger.isActive()) {
                String msg = "";
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        msg += "charging";
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        msg += "discharging";
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        msg += "full";
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        msg += "not charging";
                        break;
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        msg += "unknown";
                        break;
                }
                msg += " ";
                // plugged is a bit set, so several sources can be listed together. 0 means
                // unplugged.
                if (plugged == 0) {
                    msg += "unplug";
                } else {
                    if ((plugged & BatteryManager.BATTERY_PLUGGED_AC) != 0) {
                        msg += "ac";
                    }
                    if ((plugged & BatteryManager.BATTERY_PLUGGED_USB) != 0) {
                        msg += "usb";
                    }
                    if ((plugged & BatteryManager.BATTERY_PLUGGED_WIRELESS) != 0) {
                        msg += "wireless";
                    }
                }
                msg += " " + level + "/" + scale;
                msg += " " + batteryStatus.getAction();
                RemoteLogger.verbose(logTag, "power: " + msg);
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("com.evletor.android.rfm.DEBUG_EVENT")
                                .putExtra("text", msg));
            }
        }
    }

    /**
     * Created together with the controller and never replaced, so every caller gets the same
     * LocalHost.
     */
    public LocalHost getNotifier() {
        return notifier;
    }

    public static MainController getInstance() {
        return INSTANCE;
    }
}
