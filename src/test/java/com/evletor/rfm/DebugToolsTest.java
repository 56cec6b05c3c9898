package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.logging.RemoteLogger;
import app.util.CryptoUtils;
import com.evletor.android.rfm.R;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.server.LocalHost;
import standin.LoggerAppStandIn;
import standin.MediaScannerConnectionStandIn;
import standin.WifiLockStandIn;

/** The debug tools, reachable while the logger app is there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerConnectionStandIn.class, WifiLockStandIn.class}, qualifiers = "w360dp-h640dp-xhdpi")
public class DebugToolsTest {
    private AppHost host;
    private MainActivity main;

    private void start(boolean logger) throws Exception {
        AppLauncher.getInstance().stop();
        // A new process: screens of earlier tests no longer hear the app's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        host = new AppHost();
        // Screens of earlier tests never closed: their logging sessions end here.
        for (int i = 0; i < 100; i++) RemoteLogger.stop(host.app);
        // Installed before the launch so the app sees the logger while starting;
        // noTestDialogWithoutLogger depends on leaving it out.
        if (logger) LoggerAppStandIn.install(host.app);
        host.launch(IntroActivity.class, null);
        main = host.waitFor(MainActivity.class, 20000);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopLauncher();
    }

    /** Taps the test dialog's button whose label starts so; returns it. */
    private TextView tap(Dialog dialog, String label) {
        // Each child of the layout is cast to TextView; a child of any other kind throws
        // ClassCastException. The first button whose label starts with the given prefix wins, so
        // "de" matches whichever button comes first with that start.
        ViewGroup layout = dialog.findViewById(R.id.layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView button = (TextView) layout.getChildAt(i);
            if (button.getText().toString().startsWith(label)) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return button;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Waits for a button's work on its own thread to show its end. */
    private void waitForLabel(TextView button, String label) throws Exception {
        // Polls up to 200 times at idleFor(50) each, at least ten seconds, then lets assertEquals
        // report the label actually shown.
        for (int i = 0; i < 200 && !label.contentEquals(button.getText()); i++) host.idleFor(50);
        assertEquals(label, button.getText().toString());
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

        tap(test, "de");
        assertEquals("Startseite", LocaleManager.getInstance().getString(R.string.home));
        tap(test, "en");
        assertEquals("Home", LocaleManager.getInstance().getString(R.string.home));

        // The button flips IntentActions.decodeEnabled and shows the new state: if it was false,
        // it becomes true and the label reads "Encode ON". The second click restores the first
        // value for later tests.
        boolean encode = IntentActions.decodeEnabled;
        TextView flag = tap(test, "Encode");
        assertEquals(!encode, IntentActions.decodeEnabled);
        assertEquals(encode ? "Encode OFF" : "Encode ON", flag.getText().toString());
        flag.performClick();

        // Both buttons run their work off the main thread and show the end by changing their
        // label, so the test waits for the label, not for the click.
        waitForLabel(tap(test, "setUp"), "Setting Done");
        waitForLabel(tap(test, "Clear Cache"), "Clear Cache Done");

        tap(test, "Toggle Messages");
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutTextMain).getVisibility());

        // The DB button opens a dialog listing stored usage counters, which includes the launch
        // counter.
        tap(test, "DB");
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("v0launch"));

        tap(test, "Debug Dialog");
        Dialog debug = ShadowDialog.getLatestDialog();
        // A battery event of 50 out of 100 is handed to ServerService directly; the debug dialog's
        // text must then show "50/100", and the text is the failure message.
        ServerService.handleSystemEvent(main, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(debug), text(debug).contains("50/100"));

        // The logger app heard the app connect and its records.
        assertEquals(1, LoggerAppStandIn.received.get(0).getIntExtra("what", 0));
        assertEquals(3, LoggerAppStandIn.received.get(LoggerAppStandIn.received.size() - 1).getIntExtra("what", 0));
    }

    // The "\A" delimiter makes next() return the whole response body as one token; an empty body
    // throws NoSuchElementException.
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void noTestDialogWithoutLogger() throws Exception {
        start(false);
        assertFalse(RemoteLogger.isActive());
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.layoutMenuNetwork).performLongClick();
        // Without the logger no dialog opens: the latest dialog is still the one from before,
        // possibly null.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void webServerServesTestPage() throws Exception {
        start(true);
        // The password hash is stored before connecting: md5Iterated of "pw" with 1000 rounds.
        PreferenceStore.getInstance().setPasswordHash(main, CryptoUtils.md5Iterated("pw", 1000));
        main.findViewById(R.id.layoutMenuConnect).performClick();
        LocalHost server = MainController.getInstance().getNotifier();
        // Polls up to 100 times at idleFor(50) each for the server to open its port.
        for (int i = 0; i < 100 && !server.isOpen(); i++) host.idleFor(50);
        String port = server.getPortText(main);
        try {
            // Only the "test=true" query gets the test page; the plain root page must not carry
            // its title.
            assertTrue(get("http://127.0.0.1:" + port + "/?test=true").contains("<title>Test</title>"));
            assertFalse(get("http://127.0.0.1:" + port + "/").contains("<title>Test</title>"));
        } finally {
            // The same menu item toggles the server off, in finally so the port is closed even
            // when an assertion fails; 500 ms lets the shutdown run.
            main.findViewById(R.id.layoutMenuConnect).performClick();
            host.idleFor(500);
        }
    }
}
