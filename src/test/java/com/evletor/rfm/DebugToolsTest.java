package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.logging.RemoteLogger;
import app.util.CryptoUtils;
import com.evletor.android.rfm.R;
import com.evletor.rfm.core.PreferenceStore;
import standin.LoggerAppStandIn;
import standin.MediaScannerConnectionStandIn;

/** The debug tools, reachable while the logger app is there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
public class DebugToolsTest {
    private AppHost host;
    private MainActivity main;

    private void start(boolean logger) throws Exception {
        AppLauncher.getInstance().stop();
        host = new AppHost();
        if (logger) LoggerAppStandIn.install(host.app);
        host.launch(IntroActivity.class, null);
        main = host.waitFor(MainActivity.class, 20000);
    }

    @After
    public void tearDown() {
        AppLauncher.getInstance().stop();
    }

    /** Taps the test dialog's button with this label. */
    private void tap(Dialog dialog, String label) {
        ViewGroup layout = dialog.findViewById(R.id.layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView button = (TextView) layout.getChildAt(i);
            if (button.getText().toString().equals(label)) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no button " + label);
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void testDialogFromNetworkItemWithLiveLog() throws Exception {
        start(true);
        assertTrue(RemoteLogger.isActive());
        main.findViewById(R.id.layoutMenuNetwork).performLongClick();
        Dialog test = ShadowDialog.getLatestDialog();

        tap(test, "Toggle Messages");
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutTextMain).getVisibility());

        tap(test, "DB");
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("v0launch"));

        tap(test, "Debug Dialog");
        Dialog debug = ShadowDialog.getLatestDialog();
        ServerService.handleSystemEvent(main, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(debug), text(debug).contains("50/100"));

        // The logger app heard the app connect and its records.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, LoggerAppStandIn.received.get(0).getIntExtra("what", 0));
        assertEquals(3, LoggerAppStandIn.received.get(LoggerAppStandIn.received.size() - 1).getIntExtra("what", 0));
    }

    @Test
    public void testPageServedOnlyWhileLogging() throws Exception {
        for (boolean logger : new boolean[] {false, true}) {
            start(logger);
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            PreferenceStore.getInstance().setPortNumber(main, port);
            PreferenceStore.getInstance().setLibraryPath(main, CryptoUtils.md5Iterated("pw", 1000));
            RemoteLogger.setListener((l, t, m, e) -> { if (e != null) { System.out.println("DBG " + logger + " " + t + " " + m); e.printStackTrace(System.out); } });
            main.findViewById(R.id.layoutMenuConnect).performClick();
            host.idleFor(1500);
            HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?test=true").openConnection();
            try (InputStream in = page.getInputStream()) {
                String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                assertEquals(logger, html.contains("<title>Test</title>"));
            }
            main.findViewById(R.id.layoutMenuConnect).performClick();
            host.idleFor(500);
        }
    }
}
