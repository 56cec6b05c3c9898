package com.evletor.rfm;

import android.app.Activity;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.util.CryptoUtils;
import com.evletor.android.rfm.R;
import com.evletor.rfm.core.PreferenceStore;
import standin.LoggerAppStandIn;
import standin.MediaScannerConnectionStandIn;
import standin.PdfRendererStandIn;
import standin.WifiLockStandIn;

/**
 * The README's start command: starts the app from its launcher as a phone would and writes a screenshot of each
 * screen to target/. -Dstart.folder=DIR copies DIR into the phone's storage first; -Dstart.serve=PORT:PASSWORD sets
 * the server's port and password as the Port and Lock dialogs do, taps Connect and keeps the web server on for
 * -Dstart.seconds (default 600); -Dstart.logger=true installs the logger app stand-in, which turns the debug tools on. Not named *Test, so the test suite skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerConnectionStandIn.class, WifiLockStandIn.class, PdfRendererStandIn.class, PdfRendererStandIn.PageStandIn.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        if (Boolean.getBoolean("start.logger")) LoggerAppStandIn.install(host.app);
        String folder = System.getProperty("start.folder", "");
        if (!folder.isEmpty()) host.copyIn(new File(folder));
        Activity intro = host.launch(IntroActivity.class, null);
        AppHost.screenshot(intro, "screen-1-intro");
        MainActivity main = host.waitFor(MainActivity.class, 60000);
        if (main == null) throw new AssertionError("MainActivity did not open");
        host.idleFor(1500);
        System.out.println("START: " + AppHost.screenshot(main, "screen-2-home"));

        String serve = System.getProperty("start.serve", "");
        if (serve.isEmpty()) return;
        String[] portAndPassword = serve.split(":", 2);
        PreferenceStore.getInstance().setPortNumber(main, Integer.parseInt(portAndPassword[0]));
        PreferenceStore.getInstance().setPasswordHash(main, CryptoUtils.md5Iterated(portAndPassword[1], 1000));
        View connect = main.findViewById(R.id.layoutMenuConnect);
        connect.performClick();
        host.idleFor(3000);
        System.out.println("START: " + AppHost.screenshot(host.idle(), "screen-3-server"));
        System.out.println("START: serving on http://127.0.0.1:" + portAndPassword[0] + "/");
        host.idleFor(1000L * Long.parseLong(System.getProperty("start.seconds", "600")));
    }
}
