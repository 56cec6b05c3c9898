/*
 * Drives the app's first start through IntroActivity with both storage permissions denied and
 * shouldShowRequestPermissionRationale returning true for the write permission, counting the
 * IntroDialog instances the user confirms. launchAndDeny runs the whole launch twice in one test.
 * The first run must show two dialogs, one before the permission request and one after the denial.
 * The second run must show none. Both runs must still reach MainActivity on the HOME section.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.evletor.android.rfm.R;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.dialog.IntroDialog;
import standin.MediaScannerConnectionStandIn;

/** The launcher's start when the user is asked for the storage permission and denies it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class)
public class LaunchTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Denying read as well as write means neither storage permission is reported as granted.
        shadowOf(host.app).denyPermissions(WRITE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
    }

    /** Launches the intro, denies the request and taps OK on each dialog shown; returns how many were shown. */
    private int launchAndDeny() throws Exception {
        // Clears the dialogs recorded by an earlier launch, so getLatestDialog only sees dialogs
        // of this run.
        ShadowDialog.reset();
        IntroActivity intro = host.launch(IntroActivity.class, null);
        // Each tapOk counts at most one dialog, so the first run's total of 2 needs one dialog
        // before the request and one after the denial.
        int dialogs = tapOk();
        assertEquals(WRITE, shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer permission requests, so the denial is delivered by calling
        // the callback directly with the denied result.
        intro.onRequestPermissionsResult(123, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        dialogs += tapOk();
        MainActivity main = host.waitFor(MainActivity.class, 20000);
        assertNotNull(main);
        assertEquals(SideMenu.Section.HOME, SideMenu.getInstance().getCurrent());
        // The main screen covers the intro, which stops; then the user leaves with Back.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(intro);
        main.finish();
        return dialogs;
    }

    private int tapOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns 0 when nothing was shown or the latest dialog is already dismissed, so a dialog
        // confirmed in the previous step is not counted again.
        if (dialog == null || !dialog.isShowing()) return 0;
        assertTrue(dialog instanceof IntroDialog);
        dialog.findViewById(R.id.buttonOk).performClick();
        // Lets the work posted by the click finish before the next step looks for a dialog or an
        // activity.
        host.idle();
        return 1;
    }

    @Test
    public void rationaleAndDenialDialogsShowOnceAndTheAppGoesOn() throws Exception {
        assertEquals(2, launchAndDeny());
        assertEquals(0, launchAndDeny());
        // The reset at the start of the second run cleared the first run's dialogs, so null here
        // means the second run created no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
