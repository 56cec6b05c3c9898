/*
 * Checks that UsageTracker counters rise when the app is launched, a server session runs, and the
 * player and popup screens open, and that analytics events follow them. Events are read back from
 * ShadowLog entries under the FirebaseAnalytics tag and matched by prefix. The test primes the
 * launch and host counters to 9, so the next launch and service run reach 10 and must report a
 * count_..._10 event. The player and popup counters are compared with their values just before.
 * tearDown stops the AppLauncher.
 */
package com.evletor.rfm;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.logging.AppInfo;
import app.usage.UsageTracker;
import app.util.FileUtils;
import com.evletor.rfm.adaptive.AdaptiveFileList;
import com.evletor.rfm.item.PopupList;
import standin.MediaScannerConnectionStandIn;

/** Analytics events and the usage counters and sessions behind them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
public class UsageReportsTest {

    @After
    public void tearDown() {
        AppLauncher.getInstance().stop();
    }

    /** What the analytics stand-in received. */
    private static List<String> analytics() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) lines.add(item.msg);
        return lines;
    }

    /**
     * Matches by prefix only, so "event launch_" accepts any launch event name.
     */
    private static boolean received(String prefix) {
        for (String line : analytics()) if (line.startsWith(prefix)) return true;
        return false;
    }

    @Test
    public void launchesAndSessionsAreCountedAndReported() throws Exception {
        // Stops any running launcher so this test's launch starts from a stopped state.
        AppLauncher.getInstance().stop();
        AppHost host = new AppHost();
        // As the app's first screen does, before the counters are used.
        AppInfo.init(host.app, AppInfo.getLogTag(), false, false);
        UsageTracker usage = UsageTracker.getInstance();
        // Nine launches and nine server sessions so far: the next of each is a milestone.
        for (String name : new String[] {"v0launch", "v0host"}) {
            // Resetting before counting up makes each counter exactly 9, whatever earlier tests
            // left behind.
            usage.resetCount(host.app, name);
            while (usage.getCount(host.app, name) < 9) usage.incrementCount(host.app, name, null);
        }
        host.launch(IntroActivity.class, null);
        MainActivity main = host.waitFor(MainActivity.class, 20000);
        assertTrue(analytics().toString(), received("screen screen_intro"));
        assertTrue(received("event launch_"));
        assertTrue(received("event count_v0launch_10"));

        // Creating and destroying ServerService counts one host session, taking the counter from 9
        // to 10 and logging count_v0host_10.
        Robolectric.buildService(ServerService.class).create().destroy();
        assertEquals(10, usage.getCount(main, "v0host"));
        assertTrue(received("event count_v0host_10"));

        long players = usage.getCount(main, "v0player");
        // One pass through setup, pause and stop must add exactly one player count.
        Robolectric.buildActivity(PlayerActivity.class).setup().pause().stop();
        assertEquals(players + 1, usage.getCount(main, "v0player"));

        File dir = new File(FileUtils.externalStorageDir, "Notes");
        dir.mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
        // The popup receives, as extra_list, a PopupList for a Notes folder holding a.txt. Opening
        // it once must raise v0popup by one.
        PopupList list = new PopupList(main, dir.getPath(), new AdaptiveFileList(main, dir.listFiles(), false), "Notes");
        long popups = usage.getCount(main, "v0popup");
        Robolectric.buildActivity(PopupActivity.class, new Intent(main, PopupActivity.class).putExtra("extra_list", list))
                .setup().pause().stop();
        assertEquals(popups + 1, usage.getCount(main, "v0popup"));
    }
}
