package com.evletor.rfm.view.storage;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.evletor.android.rfm.R;
import com.evletor.rfm.AppHost;
import com.evletor.rfm.IntroActivity;
import com.evletor.rfm.MainActivity;
import standin.MediaScannerConnectionStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseScratch {
    static int n = 0;
    static void shot(AppHost host, android.app.Activity a, String name) throws Exception {
        host.idleFor(300);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        host.idle();
        AppHost.screenshot(a, "/tmp/browse/x");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        System.out.println("SHOT " + AppHost.screenshot(a, "/tmp/browse/s" + (n++) + "-" + name));
    }

    static void pick(AppHost host, MainActivity main, int i) throws Exception {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ListView list = main.findViewById(R.id.list);
        drawer.openDrawer(GravityCompat.START, false);
        host.idleFor(200);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        shot(host, main, "pick" + i);
    }

    static void tap(AppHost host, MainActivity main, int i, String name) throws Exception {
        GridView grid = main.findViewById(R.id.gridEntries);
        System.out.println("TAP " + i + " of " + grid.getChildCount() + " " + grid.getAdapter().getItem(i));
        grid.getChildAt(i).findViewById(R.id.layoutEffect).performClick();
        shot(host, main, name);
        System.out.println("NOW " + host.idle());
    }

    @Test
    public void explore() throws Exception {
        AppHost host = new AppHost();
        File dir = host.copyIn(new File("/tmp/browse/files"));
        for (String name : dir.list()) android.media.MediaScannerConnection.scanFile(host.app, new String[]{new File(dir, name).getPath()}, null, null);
        host.launch(IntroActivity.class, null);
        MainActivity main = host.waitFor(MainActivity.class, 60000);
        host.idleFor(1000);
        shot(host, main, "home");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shot(host, main, "drawer");
        ListView list = main.findViewById(R.id.list);
        for (int k = 2; k < 6; k++) { pick(host, main, k); GridView g = main.findViewById(R.id.gridEntries); if (g.getChildCount() > 0) tap(host, main, 0, "album" + k); }
        pick(host, main, 1);
        GridView grid = main.findViewById(R.id.gridEntries);
        tap(host, main, 0, "infiles");
        tap(host, main, 0, "file0");
        main.onBackPressed();
        shot(host, main, "back1");
        tap(host, main, 1, "file1");
        main.onBackPressed();
        shot(host, main, "back2");
        main.onBackPressed();
        shot(host, main, "back3");
        pick(host, main, 0);
        shot(host, main, "homeafter");
        for (int i = 0; i < 0*list.getAdapter().getCount(); i++) {
            drawer.openDrawer(GravityCompat.START, false);
            host.idleFor(200);
            list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            shot(host, main, "section" + i);
            //System.out.println("STATE progress=" + main.findViewById(R.id.jsLayoutProgress).getVisibility() + " open=" + drawer.isDrawerOpen(GravityCompat.START) + " visible=" + drawer.isDrawerVisible(GravityCompat.START));
        }
    }
}
