package com.evletor.rfm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import app.util.FileUtils;
import standin.MediaStoreStandIn;

/**
 * The host's part of a start under Robolectric, as a phone does it: the storage permission, Wi-Fi on the loopback
 * address, the media provider, and the activities and services the app starts, run as they are asked for.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    public AppHost() throws Exception {
        // Each host is a fresh start of the app's process: no launcher run or local receivers left from before.
        AppLauncher.getInstance().stop();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setSSID("loopback");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MediaStoreStandIn.install();
        // On a phone there is one external storage, and the public folders (Pictures, Movies) lie in it.
        ShadowEnvironment.setExternalStorageDirectory(FileUtils.externalStorageDir.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(FileUtils.externalStorageDir.toPath());
        for (File dir : new File[]{FileUtils.dcimDir, FileUtils.documentsDir, FileUtils.downloadsDir, FileUtils.moviesDir,
                FileUtils.musicDir, FileUtils.picturesDir}) {
            dir.mkdirs();
        }
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    }

    /** Copies a folder into the emulated external storage and indexes it, as the phone's media scanner does. */
    public File copyIn(File folder) throws Exception {
        File target = new File(FileUtils.externalStorageDir, folder.getName());
        copy(folder, target);
        return target;
    }

    private void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            if (names != null) for (String name : names) copy(new File(from, name), new File(to, name));
        } else {
            java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            if (!to.getName().startsWith(".")) MediaScannerConnection.scanFile(app, new String[]{to.getPath()}, null, null);
        }
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        T activity = controller.setup().visible().get();
        activities.add(activity);
        controllers.add(controller);
        idle();
        return activity;
    }

    /** Runs posted work, then starts what the app asked for; returns the newest activity. */
    public Activity idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            startService(next);
        }
        for (Activity activity : new ArrayList<>(activities)) {
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                startActivity(next);
            }
        }
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(next);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        if (intent.getComponent() == null) {
            // An implicit intent goes where the phone resolves it; one of ours runs here.
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) return;
            intent = new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            for (ActivityController<? extends Activity> running : controllers) {
                if (running.get().getClass() == type && !running.get().isFinishing()
                        && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    running.newIntent(intent);
                    return;
                }
            }
            launch(type, intent);
        } catch (ClassNotFoundException | NullPointerException e) {
            // An intent for another app (a viewer, the store): nothing of ours runs it.
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            for (Service running : new ArrayList<>(services)) {
                if (shadowOf(running).isStoppedBySelf()) {
                    // A service that stopped itself is gone; the next start makes a new one.
                    running.onDestroy();
                    services.remove(running);
                } else if (running.getClass() == type) {
                    running.onStartCommand(intent, 0, services.size());
                    return;
                }
            }
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            services.add(service);
        } catch (ClassNotFoundException | NullPointerException e) {
            // Not one of ours.
        }
    }

    /**
     * Stops the launcher as the end of the process does: the workers' queued tasks are dropped and the running ones
     * finish, so none of them runs on into the next test's fresh start.
     */
    public static void stopLauncher() throws InterruptedException {
        AppLauncher.getInstance().stop();
        Handler[] workers = ReflectionHelpers.getField(AppLauncher.getInstance(), "workers");
        long end = System.currentTimeMillis() + 60000;
        for (Handler worker : workers) {
            worker.removeCallbacksAndMessages(null);
            CountDownLatch done = new CountDownLatch(1);
            worker.post(done::countDown);
            while (!done.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Idles until an activity of the type runs, or the time is up. */
    public <T extends Activity> T waitFor(Class<T> type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Activity newest = idle();
            if (newest != null && type.isInstance(newest)) return type.cast(newest);
            Thread.sleep(50);
        }
        return null;
    }

    public void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
    }

    /** Draws the activity's window to a PNG. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 720, h = root.getHeight() > 0 ? root.getHeight() : 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
