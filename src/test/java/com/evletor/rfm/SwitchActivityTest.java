/*
 * Sends VIEW intents to SwitchActivity and checks where they lead, using a loopback HTTP server
 * that answers every path with 1000 bytes of video/mp4, or a 404 for paths that contain "gone". A
 * plain launch hands the media to PlayerActivity. With the developer flag on, http links are
 * fetched first, which leads to a download dialog with network toggles, an error alert that closes
 * the activity, or a name made from the type. Non-http data goes straight to the player. serve and
 * stop run around each test and stop also stops the launcher; shot writes a dialog's picture to
 * target/.
 */
package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.download.Download;
import com.evletor.rfm.item.SideMenu;
import standin.MediaScannerConnectionStandIn;

/** Incoming VIEW intents: SwitchActivity and its SwitchDialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitchActivityTest {

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 picks a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The 1000 bytes of the body are also the size the download info is expected to carry.
            byte[] body = new byte[1000];
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            // The status depends on the path, but the same body is sent either way.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("gone") ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // base ends in "/" so file names can be appended, and base alone is a URL with no file
        // name.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() throws Exception {
        server.stop(0);
        // The launcher's activity is never stopped here, so the next launch must find the launcher idle.
        AppHost.stopLauncher();
    }

    private static Intent view(String uri) {
        // setDataAndType sets both together because setData and setType each clear the other; a
        // null uri gives an intent with a type and no data.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri == null ? null : Uri.parse(uri), "video/mp4");
    }

    @Test
    public void viewIntentPlaysInPlayer() throws Exception {
        AppHost host = new AppHost();
        host.launch(IntroActivity.class, null);
        assertNotNull(host.waitFor(MainActivity.class, 60000));
        Intent intent = view(base + "a.mp4").putExtra("extra_full_screen", true);
        List<ResolveInfo> handlers = host.app.getPackageManager().queryIntentActivities(intent, 0);
        // Checks that the manifest routes a video VIEW intent to SwitchActivity before any other
        // handler.
        assertEquals(SwitchActivity.class.getName(), handlers.get(0).activityInfo.name);

        Activity switcher = host.launch(SwitchActivity.class, intent);
        PlayerActivity player = host.waitFor(PlayerActivity.class, 5000);
        assertEquals(Uri.parse(base + "a.mp4"), player.getIntent().getData());
        assertEquals("video/mp4", player.getIntent().getType());
        // The full-screen extra is passed through to the player unchanged.
        assertTrue(player.getIntent().getBooleanExtra("extra_full_screen", false));
        assertTrue(switcher.isFinishing());
        AppHost.screenshot(player, "switch-player");
    }

    @Test
    public void httpLinkOffersDownloadWithNetworkToggles() throws Exception {
        AppHost host = new AppHost();
        host.launch(IntroActivity.class, null);
        MainActivity main = host.waitFor(MainActivity.class, 60000);
        // Opens the settings dialog, whose two info rows take the sequence below.
        main.findViewById(R.id.imageMenuSetting).performClick();
        host.idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        // The hidden sequence on the two info rows turns the developer flag on.
        for (char row : "00001000110011101111".toCharArray()) {
            // Each '0' taps option_info_0 and every other character taps option_info_1, twenty
            // taps in all.
            settings.findViewById(row == '0' ? R.id.option_info_0 : R.id.option_info_1).performClick();
        }
        settings.dismiss();
        host.idle();
        assertTrue(PreferenceStore.getInstance().isDeveloperMode(main));

        // With the flag on, an http link is fetched first and a dialog is offered instead of the
        // player.
        Activity switcher = host.launch(SwitchActivity.class, view(base + "clip.mp4"));
        host.idleFor(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The suggested name is the last part of the URL path.
        assertEquals("clip.mp4", ((EditText) dialog.findViewById(R.id.editText)).getText().toString());
        dialog.findViewById(R.id.imageSelectDownload).performClick();
        // Selects download and turns on the cell toggle, so both wifi and cell are expected to be
        // true.
        dialog.findViewById(R.id.imageCell).performClick();
        shot(dialog, "switch-download");
        dialog.findViewById(R.id.buttonOk).performClick();

        // peekNextStartedService returns the service intent without removing it; its "download"
        // extra holds the DownloadInfo.
        Download.DownloadInfo info = (Download.DownloadInfo) shadowOf(host.app).peekNextStartedService().getSerializableExtra("download");
        // A video/mp4 link is expected to be saved into the VIDEO section, with the size the
        // server sent.
        assertEquals(SideMenu.Section.VIDEO, info.folder);
        assertEquals(1000, info.size);
        assertTrue(info.wifi && info.cell);
        host.idle();
        assertTrue(switcher.isFinishing());
    }

    @Test
    public void failedFetchShowsAlertAndCloses() throws Exception {
        AppHost host = new AppHost();
        // The flag is set directly, so this test needs no main screen.
        PreferenceStore.getInstance().setDeveloperMode(host.app, true);
        Activity switcher = host.launch(SwitchActivity.class, view(base + "gone.mp4"));
        host.idleFor(500);
        // The failed fetch is expected to leave an AlertDialog as the latest dialog; closing it
        // finishes the activity.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        shot(alert, "switch-error");
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(switcher.isFinishing());
    }

    @Test
    public void urlWithoutNameIsNamedFromItsType() throws Exception {
        AppHost host = new AppHost();
        PreferenceStore.getInstance().setDeveloperMode(host.app, true);
        host.launch(SwitchActivity.class, view(base));
        host.idleFor(500);
        String name = ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).getText().toString();
        // base has no file name, so the name is expected to be Video plus digits plus .mp4.
        assertTrue(name, name.matches("Video[0-9]+\\.mp4"));
    }

    @Test
    public void withFlagOnOnlyHttpIsFetched() throws Exception {
        AppHost host = new AppHost();
        PreferenceStore.getInstance().setDeveloperMode(host.app, true);
        // A file URI is not fetched even with the flag on; it opens the player directly.
        host.launch(SwitchActivity.class, view("file:///sdcard/a.mp4"));
        assertEquals(Uri.parse("file:///sdcard/a.mp4"), host.waitFor(PlayerActivity.class, 5000).getIntent().getData());

        // Without data there is nothing to offer: the activity closes and starts nothing.
        Activity empty = host.launch(SwitchActivity.class, view(null));
        // The activity is expected to be finishing and to have started nothing.
        assertTrue(empty.isFinishing());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    static void shot(Dialog dialog, String name) throws Exception {
        android.view.View root = dialog.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1×1 pixel, since createBitmap rejects a zero width or
        // height from an unmeasured view.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // mkdirs returns false if target/ already exists, which is fine here; the PNG then
        // overwrites any earlier file of the same name.
        new java.io.File("target").mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
