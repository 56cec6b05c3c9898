/*
 * Drives the app from IntroActivity into MainActivity with remote values set under the "rfm3_"
 * prefix, then checks three prompts on the main screen: the settings rows that ask for a rating or
 * invite to another app, and the rate banner. start sets the values, waits for the main screen and
 * then advances the main looper past the banner's delay. yes and settings read the latest dialog
 * Robolectric recorded, so each must be called right after the click that opens it. tearDown
 * clears every key in KEYS, so any key a new test passes to start must be listed there too.
 */
package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.usage.UsageTracker;
import com.evletor.android.rfm.R;
import com.evletor.rfm.core.PreferenceStore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import standin.MediaScannerConnectionStandIn;

/** The store, invite and rate prompts as a user meets them on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
public class PromptsTest {
    /**
     * Remote keys without their "rfm3_" prefix; tearDown sets each back to null so no value leaks
     * into the next test.
     */
    private static final String[] KEYS = {"stars", "lower", "pkg", "rate_space", "rate_margin"};
    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Stops any launcher run left by an earlier test before a fresh AppHost is built.
        AppLauncher.getInstance().stop();
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        for (String key : KEYS) FirebaseRemoteConfig.getInstance().setValue("rfm3_" + key, null);
        AppHost.stopLauncher();
    }

    /**
     * Takes keys and values in alternating pairs, so start("stars", "-2") sets rfm3_stars to "-2";
     * an odd count throws when it reads the missing value.
     */
    private void start(String... keysAndValues) throws Exception {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            FirebaseRemoteConfig.getInstance().setValue("rfm3_" + keysAndValues[i], keysAndValues[i + 1]);
        }
        host.launch(IntroActivity.class, null);
        // main is null if MainActivity does not open within 20000 ms, and later calls on it then
        // fail.
        main = host.waitFor(MainActivity.class, 20000);
        // The banner's turn comes two seconds after the screen shows.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
    }

    /** Taps yes on the sheet showing now; returns the store page it opened. */
    private Intent yes() {
        // The latest dialog is the sheet that the click just before this call opened.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.layoutYes).performClick();
        // Runs the posted click handlers, so the sheet is already dismissed and the store intent
        // recorded before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
        // Robolectric records the intent instead of starting the store; this is null if nothing
        // was started.
        return shadowOf(main).getNextStartedActivity();
    }

    private Dialog settings() {
        // The menu icon opens the settings dialog, whose rows the tests read.
        main.findViewById(R.id.imageMenuSetting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void versionRowAsksToRateAndOpensStore() throws Exception {
        // Registers a store handler for this package's market link, so the rate sheet has a page
        // it can open.
        StartupChecksTest.installStore(host.app, "com.evletor.android.rfm");
        start("stars", "-2");
        View row = settings().findViewById(R.id.option_info_2);
        assertEquals(main.getString(R.string.rate_this_app_please), ((TextView) row.findViewById(R.id.text)).getText());
        row.performClick();
        assertEquals("market://details?id=com.evletor.android.rfm", yes().getDataString());
        // Tapping yes on the rate sheet records "@@@" among the used prompt codes.
        assertTrue(PreferenceStore.getInstance().getUsedPromptCodes(main).contains("@@@"));
    }

    @Test
    public void promoRowInvitesToOtherApp() throws Exception {
        StartupChecksTest.installStore(host.app, "com.evletor.morse");
        // The "pkg" value "msc" is the code that is stored once the invite is used.
        start("lower", "-3", "pkg", "msc");
        View row = settings().findViewById(R.id.option_info_4);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        assertEquals("market://details?id=com.evletor.morse", yes().getDataString());
        assertEquals("msc", PreferenceStore.getInstance().getUsedPromptCodes(main));
        // Used once, the promotion is not offered again.
        assertNotEquals(View.VISIBLE, settings().findViewById(R.id.option_info_4).getVisibility());
    }

    @Test
    public void rateBannerAfterEnoughLaunches() throws Exception {
        // With rate_space 1 and rate_margin 5, the banner is expected to show after this one
        // launch.
        start("rate_space", "1", "rate_margin", "5");
        View banner = main.findViewById(R.id.layoutSnackbar);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.layoutNo).performClick();
        // The count is read after No is tapped, and the next prompt is expected at this count plus
        // 1 + 15 + 5 = 21.
        long launches = UsageTracker.getInstance().getCount(main, "v0launch");
        // Asked again after rate_space + 15 + rate_margin more launches.
        assertEquals(launches + 21, PreferenceStore.getInstance().getNextRatePromptLaunch(main, 0));
    }
}
