package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.util.FileUtils;
import com.evletor.android.rfm.R;
import standin.MediaScannerConnectionStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerActivityTest {

    static MediaPlayer getPlayer(PlayerInstance p) throws Exception {
        java.lang.reflect.Field f = com.evletor.rfm.player.ui.PlayerController.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(p.getEngine());
    }

    @Test
    public void svc() throws Exception {
        AppHost host = new AppHost();
        app.logging.AppInfo.init(host.app, "rfm", true, false);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        try {
            org.robolectric.Robolectric.buildService(PlayerService.class, new android.content.Intent()).create().startCommand(0, 1);
        } catch (Throwable t) { t.printStackTrace(System.out); }
    }

    @Test
    public void explore() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(120000, 10));
        AppHost host = new AppHost();
        File dir = new File(FileUtils.externalStorageDir, "Media");
        dir.mkdirs();
        for (String n : new String[]{"song.mp3", "clip.mp4"}) {
            try (FileOutputStream o = new FileOutputStream(new File(dir, n))) { o.write(new byte[1000]); }
        }
        host.launch(IntroActivity.class, null);
        MainActivity main = host.waitFor(MainActivity.class, 60000);
        app.logging.AppInfo.init(main, "rfm", true, false);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        main.goToPath(dir.getPath());
        host.idleFor(1500);
        GridView grid = main.findViewById(R.id.gridEntries);
        System.out.println("GRID count " + grid.getAdapter().getCount());
        int pos = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object it = grid.getAdapter().getItem(i);
            System.out.println("ITEM " + i + " " + it);
        }
        AppHost.screenshot(main, "media-main");
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.layoutEffect).performClick();
        android.content.Intent sent = shadowOf(main).getNextStartedActivity();
        sent.setComponent(sent.resolveActivity(main.getPackageManager()));
        host.launch(SwitchActivity.class, sent);
        System.out.println("SENT " + sent + " " + (sent == null ? "" : sent.getData() + " " + sent.getType()));
        System.out.println("DIALOG " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        System.out.println("RESOLVE " + new android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(new File(dir, "song.mp3")), "audio/mpeg").resolveActivity(main.getPackageManager()));
        Activity player = host.waitFor(PlayerActivity.class, 5000);
        System.out.println("NEWEST " + host.idle() + " player=" + player);
        host.idleFor(2000);
        if (player != null) {
            AppHost.screenshot(player, "media-player1");
            System.out.println("STATE " + PlayerInstance.getInstance(player).getEngine().getCurrentItem() + " playing=" + PlayerInstance.getInstance(player).getEngine().isCurrentPlaying() + " pos=" + PlayerInstance.getInstance(player).getPosition());
            System.out.println("SERVICES " + host.services);
            for (int i = 0; i < 5; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); host.idleFor(200);
              System.out.println("T " + i + " state=" + PlayerInstance.getInstance(player).getEngine().getState() + " pos=" + PlayerInstance.getInstance(player).getPosition()); }
            AppHost.screenshot(player, "media-player2");
            player.findViewById(R.id.image2).performClick(); host.idleFor(300);
            System.out.println("AFTER PAUSE " + PlayerInstance.getInstance(player).getEngine().getState());
            player.findViewById(R.id.image3).performClick(); host.idleFor(300);
            System.out.println("AFTER +20 " + PlayerInstance.getInstance(player).getPosition() + " text1=" + ((android.widget.TextView) player.findViewById(R.id.text1)).getText());
            player.findViewById(R.id.image1).performClick(); host.idleFor(300);
            System.out.println("AFTER -20 " + PlayerInstance.getInstance(player).getPosition());
            player.findViewById(R.id.image2).performClick(); host.idleFor(300);
            System.out.println("AFTER PLAY " + PlayerInstance.getInstance(player).getEngine().getState());
            player.findViewById(R.id.image8).performClick(); host.idleFor(300);
            player.findViewById(R.id.image7).performClick(); host.idleFor(300);
            AppHost.screenshot(player, "media-player3");
            player.findViewById(R.id.image9).performClick(); host.idleFor(300);
            System.out.println("VOL " + com.evletor.rfm.core.PreferenceStore.getInstance().getVolumeLevel(player) + " mp=" + shadowOf(PlayerInstance.getInstance(player).getEngine().getState() == null ? null : (MediaPlayer) getPlayer(PlayerInstance.getInstance(player))).getLeftVolume());
            player.findViewById(R.id.image5).performClick(); host.idleFor(300);
            System.out.println("REPLAY readOnly=" + PlayerInstance.getInstance(player).getItem().readOnly + " notifs=" + shadowOf((android.app.NotificationManager) player.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications());
            AppHost.screenshot(player, "media-player4");
        }
    }
}
