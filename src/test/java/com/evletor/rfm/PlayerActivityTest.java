/*
 * Exercises the player screen from a tap on a file in the main screen's grid, through
 * PlayerActivity and the PlayerInstance engine, to the playback notification and its buttons.
 * Every test gets a fresh host with the PlayerInstance and PopupInstance singletons cleared and
 * two 1000-byte files in the Media folder. MainActivity is then opened on that folder, and
 * ShadowMediaPlayer reports every source as two minutes long. Time passes only through run, which
 * alternates the main looper with the host's worker threads; the until helpers poll on top of it.
 * PopupActivityTest imports these static helpers, so changing their timing changes both test
 * classes.
 */
package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.util.FileUtils;
import com.evletor.android.rfm.R;
import com.evletor.media.JsMediaPlayer.PlayerAction;
import com.evletor.media.JsMediaPlayer.PlayerState;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.player.ui.PlayerController;
import standin.MediaScannerConnectionStandIn;

/** The player screen opened from the main screen, and its notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerActivityTest {

    AppHost host;
    MainActivity main;
    File dir;

    /** A fresh process: the app's singletons start empty, as after a launch. */
    static AppHost freshHost() throws Exception {
        // The launcher is stopped before the singletons are cleared, and cleanUp stops it again at
        // the end of each test.
        AppLauncher.getInstance().stop();
        for (Class<?> type : new Class<?>[]{PlayerInstance.class, PopupInstance.class}) {
            // Reflection sets each class's private static INSTANCE to null, so these singletons
            // start empty, as after a process start.
            Field f = type.getDeclaredField("INSTANCE");
            f.setAccessible(true);
            f.set(null, null);
        }
        return new AppHost();
    }

    /** Ends what a test left playing, so that the next test starts from a quiet process. */
    static void cleanUp(AppHost host) throws Exception {
        if (host == null) return;
        // Both engines are stopped and given 500 ms before their services are destroyed, so no
        // playback is still running when the next test starts.
        PlayerInstance.getInstance(host.app).sendCommand(PlayerAction.STOP);
        PopupInstance.getInstance(host.app).sendCommand(PlayerAction.STOP);
        run(host, 500);
        // The services the host holds are destroyed by hand, because the test process itself never
        // ends them.
        for (Service service : host.services) service.onDestroy();
        AppHost.stopLauncher();
    }

    @After
    public void tearDown() throws Exception {
        cleanUp(host);
    }

    @Before
    public void setUp() throws Exception {
        // The decoder: every source lasts two minutes and prepares in 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(120000, 10));
        // The media info provider is set before the host starts, so every source prepared in this
        // test reports 120000 ms; the seek bar maximum checked below comes from this.
        host = freshHost();
        dir = new File(FileUtils.externalStorageDir, "Media");
        dir.mkdirs();
        for (String name : new String[]{"song.mp3", "clip.mp4"}) {
            // The bytes are all zero, and the shadow player answers from the info provider instead
            // of reading them.
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) { out.write(new byte[1000]); }
        }
        host.launch(IntroActivity.class, null);
        main = host.waitFor(MainActivity.class, 60000);
        main.goToPath(dir.getPath());
        // Gives the main screen time to list the folder, so that open finds the files in the grid.
        host.idleFor(500);
    }

    /** Lets time pass: the main clock moves on and the app's worker threads catch up. */
    static void run(AppHost host, long millis) throws Exception {
        // Works in steps of 250 ms: each step advances the main clock by 250 ms and then idles the
        // host for 60 ms. For example, 500 gives two steps, 1 gives one step and 0 gives none.
        for (long t = 0; t < millis; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            host.idleFor(60);
        }
    }

    /** Lets time pass until the player reaches the state (at most 10 s). */
    static void until(AppHost host, PlayerController engine, PlayerState state) throws Exception {
        // At most 40 rounds of 250 ms, so 10 s; the assertion then reports the last state seen.
        for (int i = 0; i < 40 && engine.getState() != state; i++) run(host, 250);
        assertEquals(state, engine.getState());
    }

    /** Lets time pass until the paused player stands at the position (at most 5 s). */
    static void until(AppHost host, int position) throws Exception {
        // At most 20 rounds of 250 ms; the position must match exactly, which only holds while the
        // player is not moving.
        for (int i = 0; i < 20 && PlayerInstance.getInstance(host.app).getPosition() != position; i++) run(host, 250);
        assertEquals(position, PlayerInstance.getInstance(host.app).getPosition());
    }

    /** Taps a file on the main screen; the system hands the VIEW intent to the app that takes it. */
    Activity open(String name) throws Exception {
        GridView grid = main.findViewById(R.id.gridEntries);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The needle has "/" before the name and "}" after it, so it only matches an item
            // whose file name is exactly the name at the end of the item's string form.
            if (grid.getAdapter().getItem(i).toString().contains("/" + name + "}")) {
                // getView builds a fresh row for position i, and a click on its layoutEffect view
                // makes the main screen start the VIEW intent that is read below.
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.layoutEffect).performClick();
            }
        }
        Intent view = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the started intent, so the test resolves the component itself
        // and passes the intent to SwitchActivity, then waits for the PlayerActivity it leads to.
        view.setComponent(view.resolveActivity(main.getPackageManager()));
        host.launch(SwitchActivity.class, view);
        Activity player = host.waitFor(PlayerActivity.class, 5000);
        run(host, 500);
        return player;
    }

    static MediaPlayer decoder(PlayerController engine) throws Exception {
        // Reads the controller's private field named "player" through field(), so renaming that
        // field breaks every volume and looping check.
        return (MediaPlayer) field(engine, "player");
    }

    /** The app's notification, once posted (waits at most 10 s). */
    static Notification notification(AppHost host) throws Exception {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 10 s; if nothing is posted, get(0) throws instead of returning null.
        for (int i = 0; i < 40 && shadowOf(nm).getAllNotifications().isEmpty(); i++) run(host, 250);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** The notification as drawn: its expanded view where it has one. */
    static RemoteViews views(AppHost host) throws Exception {
        Notification n = notification(host);
        return n.bigContentView != null ? n.bigContentView : n.contentView;
    }

    static View drawn(AppHost host) throws Exception {
        // Inflates the notification's RemoteViews into a real view tree, so the tests can read its
        // texts and images.
        return views(host).apply(host.app, new FrameLayout(host.app));
    }

    /**
     * Taps a button of the notification: the system sends its broadcast to the manifest's MainReceiver (the host
     * would also hand it to the receivers the app registers at run time, which a device does not do).
     */
    static void press(AppHost host, int id) throws Exception {
        // mActions, SetOnClickResponse, mViewId, mResponse and mPendingIntent are private
        // framework names read by reflection, so this helper depends on the Android version the
        // tests run on.
        for (Object action : (java.util.List<?>) field(views(host), "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse") && (int) field(action, "mViewId") == id) {
                PendingIntent button = (PendingIntent) field(field(action, "mResponse"), "mPendingIntent");
                // Takes the intent saved in the button's PendingIntent and hands it to a new
                // MainReceiver directly, which skips the host's broadcast dispatch.
                new MainReceiver().onReceive(host.app, shadowOf(button).getSavedIntent());
            }
        }
        run(host, 500);
    }

    static Object field(Object owner, String name) throws Exception {
        // Walks from the object's runtime class up to Object; the first class that declares the
        // name wins, so a subclass field hides a superclass field of the same name.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    @Test
    public void playsAudioFromMainScreen() throws Exception {
        Activity player = open("song.mp3");
        PlayerController engine = PlayerInstance.getInstance(main).getEngine();
        until(host, engine, PlayerState.PLAYING);
        assertTrue(engine.getCurrentItem().getFile().getName().equals("song.mp3"));
        run(host, 2000);
        // After run advances 2000 ms of playing, the position must be at least 2000.
        assertTrue(engine.getCurrentItem() != null && PlayerInstance.getInstance(main).getPosition() >= 2000);

        // A tap on image2 must pause here; with the player paused, image3 must move the position
        // exactly 20000 ms forward and image1 exactly back, which the exact-position until checks.
        player.findViewById(R.id.image2).performClick();
        until(host, engine, PlayerState.PAUSED);
        int paused = PlayerInstance.getInstance(main).getPosition();
        player.findViewById(R.id.image3).performClick();
        until(host, paused + 20000);
        player.findViewById(R.id.image1).performClick();
        until(host, paused);
        SeekBar seek = player.findViewById(R.id.seekBar);
        assertEquals(120000, seek.getMax());
        // Calls the listener in the order a drag produces (start, change with fromUser true,
        // stop); 60000 is half of the 120000 maximum.
        shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 60000, true);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        until(host, 60000);
        player.findViewById(R.id.image2).performClick();
        until(host, engine, PlayerState.PLAYING);

        // Volume panel: one step down is kept and applied to the decoder.
        player.findViewById(R.id.image8).performClick();
        player.findViewById(R.id.image7).performClick();
        player.findViewById(R.id.image9).performClick();
        // Both the saved level and the volume applied to the decoder are checked, so a level that
        // is stored but not applied fails.
        assertEquals(9, PreferenceStore.getInstance().getVolumeLevel(main));
        assertEquals(0.9f, shadowOf(decoder(engine)).getLeftVolume(), 0.001f);

        // Full screen and orientation lock.
        player.findViewById(R.id.imageFullscreen).performClick();
        // Either the window flag or the system UI flag is accepted as full screen.
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                || (player.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        player.findViewById(R.id.imageOrientation).performClick();
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, player.getRequestedOrientation());
        AppHost.screenshot(player, "media-player");

        // Background play: the notification shows the title; its stop and play buttons work.
        player.findViewById(R.id.image5).performClick();
        run(host, 500);
        // The notification shows the file name without its extension.
        assertEquals("song", ((TextView) drawn(host).findViewById(R.id.text1)).getText().toString());
        // The same notification button is pressed twice: the first press must stop and the second
        // must start playing again.
        press(host, R.id.image3);
        until(host, engine, PlayerState.STOPPED);
        press(host, R.id.image3);
        until(host, engine, PlayerState.PLAYING);

        // The headset is unplugged.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        until(host, engine, PlayerState.STOPPED);
    }

    @Test
    public void playsVideoOnceTheSurfaceExists() throws Exception {
        Activity player = open("clip.mp4");
        PlayerController engine = PlayerInstance.getInstance(main).getEngine();
        // A video must not play before its surface exists.
        assertNotEquals(PlayerState.PLAYING, engine.getState());
        SurfaceView surface = player.findViewById(R.id.surface);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric never creates a real surface, so surfaceCreated is called on every
        // registered callback by hand.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        until(host, engine, PlayerState.PLAYING);
        assertEquals("clip.mp4", engine.getCurrentItem().getFile().getName());
        // Three seconds of playing hides the video controls.
        run(host, 3500);
        assertEquals(View.GONE, player.findViewById(R.id.layoutController).getVisibility());
    }

    @Test
    public void bookmarkResumesWhenTheSettingSaysSo() throws Exception {
        // The media index knows the song's length, so its bookmark lives there.
        ContentValues length = new ContentValues();
        length.put(MediaStore.Audio.Media.DURATION, 120000L);
        // Sets the song's duration in the media index row whose DATA column is the file's path.
        host.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, length,
                MediaStore.MediaColumns.DATA + "=?", new String[]{new File(dir, "song.mp3").getPath()});
        Activity player = open("song.mp3");
        until(host, PlayerInstance.getInstance(main).getEngine(), PlayerState.PLAYING);
        // The same volume taps as in playsAudioFromMainScreen, so the second open can check that
        // level 9 carried over.
        player.findViewById(R.id.image8).performClick();
        player.findViewById(R.id.image7).performClick();
        player.findViewById(R.id.image9).performClick();
        // Thirty seconds of play puts the bookmark far above the 2000 ms bound checked at the end.
        run(host, 30000);
        int stoppedAt = PlayerInstance.getInstance(main).getPosition();
        // The player is finished and the host idled, so the activity goes through its teardown
        // before the file is opened again.
        player.finish();
        host.idle();
        run(host, 500);

        player = open("song.mp3");
        PlayerController engine = PlayerInstance.getInstance(main).getEngine();
        until(host, engine, PlayerState.PLAYING);
        // The 1500 ms tolerance covers the time the song plays during run before the position is
        // read.
        assertEquals(stoppedAt, PlayerInstance.getInstance(main).getPosition(), 1500);
        assertEquals(0.9f, shadowOf(decoder(engine)).getLeftVolume(), 0.001f);
        player.finish();
        host.idle();
        run(host, 500);

        main.findViewById(R.id.imageMenuSetting).performClick();
        host.idle();
        CheckBox resumeAudio = ShadowDialog.getLatestDialog().findViewById(R.id.option_etc_3);
        // The resume option starts checked, and the click below unchecks it.
        assertTrue(resumeAudio.isChecked());
        resumeAudio.performClick();
        ShadowDialog.getLatestDialog().dismiss();
        open("song.mp3");
        // engine comes from the second open; this test does not clear the singletons between
        // opens.
        until(host, engine, PlayerState.PLAYING);
        // With the option off, the third open must start from the beginning instead of the
        // bookmark at 30 s.
        assertTrue(PlayerInstance.getInstance(main).getPosition() < 2000);
    }
}
