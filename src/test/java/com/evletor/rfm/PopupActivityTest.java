package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.util.FileUtils;
import com.evletor.android.rfm.R;
import com.evletor.rfm.adaptive.AdaptiveFileList;
import com.evletor.rfm.item.PopupList;
import standin.MediaScannerConnectionStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupActivityTest {

    static final String GIF = "R0lGODlhIAAgAPAAAP8AAAAAACH5BAAUAAAAIf8LTkVUU0NBUEUyLjADAQAAACwAAAAAIAAgAAACHoSPqcvtD6OctNqLs968+w+G4kiW5omm6sq27gubBQAh+QQAFAAAACwAAAAAIAAgAIAAAP8AAAACHoSPqcvtD6OctNqLs968+w+G4kiW5omm6sq27gubBQAh+QQAFAAAACwAAAAAIAAgAIAAgAAAAAACHoSPqcvtD6OctNqLs968+w+G4kiW5omm6sq27gubBQA7";

    static void write(File f, byte[] b) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
    }

    @Test
    public void explore() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        AppHost host = new AppHost();
        File dir = new File(FileUtils.externalStorageDir, "Media");
        dir.mkdirs();
        write(new File(dir, "a.mp3"), new byte[1000]);
        write(new File(dir, "b.mp4"), new byte[1000]);
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff3366cc);
        try (FileOutputStream o = new FileOutputStream(new File(dir, "c.jpg"))) { bm.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        write(new File(dir, "d.gif"), Base64.decode(GIF, 0));
        //write(new File(dir, "e.pdf"), java.nio.file.Files.readAllBytes(new File("/tmp/media/Media/doc.pdf").toPath()));
        write(new File(dir, "f.txt"), "hello popup".getBytes());
        host.launch(IntroActivity.class, null);
        MainActivity main = host.waitFor(MainActivity.class, 60000);
        main.goToPath(dir.getPath());
        host.idleFor(1500);
        AdaptiveFileList files = new AdaptiveFileList(main, dir.listFiles(), false);
        PopupList list = new PopupList(main, dir.getPath(), files, "Media");
        System.out.println("LIST " + list + " files=" + files.length());
        for (int i = 0; i < list.paths.length; i++) System.out.println("P " + i + " " + list.paths[i]);
        Activity popup = host.launch(PopupActivity.class, new Intent(main, PopupActivity.class).putExtra("extra_list", list));
        host.idleFor(1000);
        AppHost.screenshot(popup, "media-popup0");
        android.support.v4.view.ViewPager pager = popup.findViewById(R.id.pager);
        for (int i = 1; i < list.paths.length; i++) {
            pager.setCurrentItem(i, false);
            host.idleFor(500);
            AppHost.screenshot(popup, "media-popup" + i);
        }
        pager.setCurrentItem(3, false); host.idleFor(300);
        android.view.View page = ((android.support.v4.app.FragmentActivity) popup).getSupportFragmentManager().getFragments().stream().filter(f -> f.getView() != null && f.getArguments().getInt("position") == 3).findFirst().get().getView();
        page.findViewById(R.id.imagePlayCircle).performClick();
        for (int i = 0; i < 4; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); host.idleFor(200); }
        PopupInstance pi = PopupInstance.getInstance(popup);
        System.out.println("PSTATE " + pi.getEngine().getState() + " item=" + pi.getItem() + " services=" + host.services);
        AppHost.screenshot(popup, "media-popup-play");
        page.findViewById(R.id.image8).performClick(); host.idle();
        page.findViewById(R.id.image5).performClick(); host.idleFor(300);
        System.out.println("BG " + pi.getCurrentList() + " notifs=" + shadowOf((android.app.NotificationManager) popup.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications());
        AppHost.screenshot(popup, "media-popup-bg");
        page.findViewById(R.id.image4).performClick(); host.idleFor(300);
        System.out.println("REPEAT " + pi.getCurrentList().repeat);
        page.findViewById(R.id.image6).performClick(); host.idleFor(300);
        System.out.println("TIMER " + pi.getRepeatLevel());
        AppHost.screenshot(popup, "media-popup-rep");
    }
}
