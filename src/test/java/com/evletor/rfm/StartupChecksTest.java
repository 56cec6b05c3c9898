/*
 * Launches IntroActivity with remote values under the "rfm3_" prefix and checks the dialogs it can
 * raise before the main screen: consent, update (optional or forced), goodbye, and the licence and
 * purchase limits that compare against usage counters. start sets the value pairs, launches and
 * returns the latest AlertDialog, or null when none was shown. click presses a button, idles the
 * main looper and returns the intent the intro asked to start without starting it. tearDown clears
 * every key in KEYS, and setUp stops any launcher run before each test.
 */
package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.logging.AppInfo;
import app.usage.UsageTracker;
import com.evletor.android.rfm.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import standin.MediaScannerConnectionStandIn;

/** The start-up checks, from the launcher, driven by remote values. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartupChecksTest {
    /**
     * Remote keys without their prefix; tearDown sets each back to null.
     */
    private static final String[] KEYS = {"user_consent", "update_version", "update_message", "update_forced",
            "goodbye_version", "goodbye_message", "license_limit", "iab_limit"};
    private AppHost host;
    private Activity intro;

    @Before
    public void setUp() throws Exception {
        AppLauncher.getInstance().stop();
        host = new AppHost();
        // As the app's first screen does, before the counters are used.
        AppInfo.init(host.app, AppInfo.getLogTag(), false, false);
    }

    @After
    public void tearDown() throws Exception {
        for (String key : KEYS) FirebaseRemoteConfig.getInstance().setValue("rfm3_" + key, null);
        AppHost.stopLauncher();
    }

    /**
     * Values stay set until tearDown, so a later start() with no arguments in the same test still
     * sees them.
     */
    private AlertDialog start(String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            FirebaseRemoteConfig.getInstance().setValue("rfm3_" + keysAndValues[i], keysAndValues[i + 1]);
        }
        intro = host.launch(IntroActivity.class, null);
        // The latest alert dialog is kept across launches, so a test that expects null after an
        // earlier dialog must reset ShadowAlertDialog first.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        // android.R.id.message is the standard AlertDialog view that holds the message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A store app that opens market links of the package, as a phone with the Play Store has. */
    public static void installStore(Context context, String pkg) {
        // A handler in package "store" that resolves only the exact market URI of pkg, so the app
        // finds an activity that opens it.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)), store);
    }

    /** Runs the posted click without starting what it asks for; returns the activity it asked for. */
    private Intent click(AlertDialog dialog, int which) {
        // Button clicks are posted to the main looper, so the intro only finishes or records its
        // next intent after idle.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(intro).getNextStartedActivity();
    }

    @Test
    public void defaultsShowNothingAndStart() throws Exception {
        // With no remote values set, no dialog is shown and the main screen opens.
        assertNull(start());
        assertNotNull(host.waitFor(MainActivity.class, 20000));
    }

    @Test
    public void consentNoEndsYesGoesOn() throws Exception {
        AlertDialog dialog = start("user_consent", "Agree?");
        assertEquals("Agree?", message(dialog));
        // Declining consent finishes the intro.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(intro.isFinishing());
        // Stops the launcher so the intro can be launched again in the same test.
        AppLauncher.getInstance().stop();
        // rfm3_user_consent is still "Agree?", so the consent dialog shows again and is accepted
        // this time.
        dialog = start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(host.waitFor(MainActivity.class, 20000));
        // Accepted once, it is not asked again.
        AppLauncher.getInstance().stop();
        // Clears the recorded dialog; otherwise start() would return the consent dialog shown
        // earlier.
        ShadowAlertDialog.reset();
        assertNull(start());
    }

    @Test
    public void updateOpensStoreAndForcedOneCloses() throws Exception {
        installStore(host.app, "com.evletor.android.rfm");
        AlertDialog dialog = start("update_version", "2", "update_message", "New version", "update_forced", "true");
        // With update_forced true, Yes opens the store page and leaves the intro open, while No
        // then closes it.
        Intent store = click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.evletor.android.rfm", store.getDataString());
        assertFalse(intro.isFinishing());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void optionalUpdateNoGoesOn() throws Exception {
        AlertDialog dialog = start("update_version", "2", "update_message", "New version");
        assertEquals("New version", message(dialog));
        // No on an update that is not forced lets start-up go on to the main screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(host.waitFor(MainActivity.class, 20000));
    }

    @Test
    public void goodbyeEnds() throws Exception {
        AlertDialog dialog = start("goodbye_version", "2", "goodbye_message", "Bye");
        assertEquals("Bye", message(dialog));
        // The goodbye dialog's only check is that its button finishes the intro.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void licenceAndPurchaseLimitsEnd() throws Exception {
        // One count under "v0D006" against a license_limit of 1 is enough for the not_licensed
        // dialog.
        UsageTracker.getInstance().incrementCount(host.app, "v0D006", null);
        AlertDialog dialog = start("license_limit", "1");
        assertEquals(host.app.getString(R.string.not_licensed), message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(intro.isFinishing());

        AppLauncher.getInstance().stop();
        // The "v0D006" count is still set, but with license_limit 0 and one "v0D007" count against
        // an iab_limit of 1 the message expected is invalid_purchase.
        UsageTracker.getInstance().incrementCount(host.app, "v0D007", null);
        dialog = start("license_limit", "0", "iab_limit", "1");
        assertEquals(host.app.getString(R.string.invalid_purchase), message(dialog));
    }
}
