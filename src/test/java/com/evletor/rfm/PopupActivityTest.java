/*
 * Tests PopupActivity, which pages through a PopupList of a folder's files, and the PopupInstance
 * engine that MainReceiver drives from notification broadcasts. folder() starts a fresh host,
 * fills the Media folder with files whose bytes suit their extensions, opens that folder on the
 * main screen and returns a PopupList over the files sorted by path. The shared helpers of
 * PlayerActivityTest (run, until, drawn, press, decoder and cleanUp) come in by static import. The
 * tests cover each page type, the PDF pager, auto play, full screen, the notification buttons, the
 * sleep timer and the order each play mode follows.
 */
package com.evletor.rfm;

import static com.evletor.rfm.PlayerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.util.FileUtils;
import com.evletor.android.rfm.R;
import com.evletor.media.JsMediaPlayer.PlayerState;
import com.evletor.rfm.adaptive.AdaptiveFileList;
import com.evletor.rfm.core.IntentActions.PlayerControlAction;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.PopupList;
import com.evletor.rfm.item.SettingsManager.Level;
import com.evletor.rfm.item.SettingsManager.PlayMode;
import com.evletor.rfm.player.ui.PlayerController;
import com.evletor.rfm.player.ui.ReplayControls;
import standin.MediaScannerConnectionStandIn;
import standin.PdfRendererStandIn;

/**
 * The popup playlist viewer and its notification. The viewer opens from the main
 * screen's "Play list" option; the notification tests start where the app's own notification would, with the
 * "extra_list" of a folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerConnectionStandIn.class, PdfRendererStandIn.class, PdfRendererStandIn.PageStandIn.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupActivityTest {

    // Base64 text of the bytes written for a file ending in .gif.
    static final String GIF = "R0lGODlhIAAgAPAAAP8AAAAAACH5BAAUAAAAIf8LTkVUU0NBUEUyLjADAQAAACwAAAAAIAAgAAACHoSPqcvtD6OctNqLs968"
            + "+w+G4kiW5omm6sq27gubBQAh+QQAFAAAACwAAAAAIAAgAIAAAP8AAAACHoSPqcvtD6OctNqLs968+w+G4kiW5omm6sq27gubBQAh+QQAFAAA"
            + "ACwAAAAAIAAgAIAAgAAAAAACHoSPqcvtD6OctNqLs968+w+G4kiW5omm6sq27gubBQA7";
    // A small PDF whose page tree lists two pages on a 200 by 100 media box, so the PDF page reads
    // "1/2" and then "2/2" below.
    static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2"
            + "/MediaBox[0 0 200 100]>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R>>endobj\n4 0 obj<</Type/Page/Parent 2 0 R>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n";

    AppHost host;
    File dir;
    MainActivity main;

    @After
    public void tearDown() throws Exception {
        cleanUp(host);
    }

    /** Starts the app and makes the folder; every track lasts the given time. */
    PopupList folder(int millis, String... names) throws Exception {
        // Set before the host starts, so every track prepared in this test reports millis as its
        // duration.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(millis, 10));
        host = freshHost();
        dir = new File(FileUtils.externalStorageDir, "Media");
        dir.mkdirs();
        // The folder is emptied first, so the list holds only the files named in this call.
        for (File old : dir.listFiles()) old.delete();
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                if (name.endsWith(".jpg")) {
                    // A 64 by 48 solid-color JPEG gives the image page real picture data to
                    // decode.
                    Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                    photo.eraseColor(0xff3366cc);
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } else {
                    // Bytes follow the extension: the GIF data, the text "hello", the PDF above,
                    // or 1000 zero bytes for audio and video, which the shadow player does not
                    // read.
                    out.write(name.endsWith(".gif") ? Base64.decode(GIF, 0) : name.endsWith(".txt") ? "hello".getBytes()
                            : name.endsWith(".pdf") ? PDF.getBytes() : new byte[1000]);
                }
            }
        }
        host.launch(IntroActivity.class, null);
        main = host.waitFor(MainActivity.class, 60000);
        main.goToPath(dir.getPath());
        host.idleFor(500);
        File[] files = dir.listFiles();
        // Sorting by path fixes the positions: with names "a.mp3" to "d.mp3", position 0 is a.mp3
        // and position 3 is d.mp3, which the tests' indices rely on.
        Arrays.sort(files);
        return new PopupList(main, dir.getPath(), new AdaptiveFileList(main, files, false), "Media");
    }

    static View page(Activity popup, int position) {
        for (Fragment f : ((FragmentActivity) popup).getSupportFragmentManager().getFragments()) {
            // Matches page fragments by their "position" argument and skips fragments without a
            // view, so a page the pager has not built returns null.
            if (f.getView() != null && f.getArguments().getInt("position") == position) return f.getView();
        }
        return null;
    }

    /** A notification button as the app builds it, delivered to MainReceiver. */
    void send(PopupList list, PlayerControlAction action) throws Exception {
        // Builds the intent with the action, the control action extra and the list itself, so the
        // list's pos, repeat and background fields travel with each command.
        new MainReceiver().onReceive(host.app, new Intent(host.app, MainReceiver.class).setAction("com.evletor.android.rfm.POPUP_NOTIFICATION_EVENT")
                .putExtra(PlayerControlAction.getExtraName(), action).putExtra("extra_list", list));
        run(host, 500);
    }

    /** Lets time pass until the named file plays (at most 5 s). */
    void untilPlays(PlayerController engine, String name) throws Exception {
        // At most 20 rounds of 250 ms, so 5 s.
        for (int i = 0; i < 20 && !playing(engine).equals(name); i++) run(host, 250);
        assertEquals(name, playing(engine));
    }

    static String playing(PlayerController engine) {
        // Returns the file name while playing and the state's name otherwise, so a single string
        // compares against either "a.mp3" or "STOPPED".
        return engine.getState() == PlayerState.PLAYING ? engine.getCurrentItem().getFile().getName() : engine.getState().toString();
    }

    @Test
    public void showsFolderAsPlaylist() throws Exception {
        folder(60000, "a.mp3", "b.mp4", "c.jpg", "d.gif", "e.txt", "f.pdf");
        // The main screen's "Play list" opens the folder's files at the selected one.
        GridView grid = main.findViewById(R.id.gridEntries);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Item item = (Item) grid.getAdapter().getItem(i);
            if (item.kind == Item.ItemKind.FILE && item.getFile().getName().equals("c.jpg")) {
                // getChildAt takes the index among the visible rows, hence the subtraction of the
                // first visible position.
                grid.getChildAt(i - grid.getFirstVisiblePosition()).findViewById(R.id.layoutEffect).performLongClick();
            }
        }
        RoboMenu menu = new RoboMenu(main);
        // The options menu is built into a RoboMenu and the item with id 17 is selected directly,
        // without drawing the menu.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(17));
        Activity popup = host.waitFor(PopupActivity.class, 5000);
        ViewPager pager = popup.findViewById(R.id.pager);
        // c.jpg is third in the sorted folder, so the pager opens at index 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Media", ((TextView) popup.findViewById(R.id.text5)).getText().toString());
        RecyclerView strip = popup.findViewById(R.id.recycler);
        assertEquals(6, strip.getAdapter().getItemCount());
        // One page per file, by type: player, video player, zoomable image, animated GIF, web view, PDF pages.
        int[] views = {R.id.imagePlayCircle, R.id.surface, R.id.image, R.id.imageAnimatedGIF, R.id.webView, R.id.imagePdfNext};
        for (int i = 0; i < 6; i++) {
            // Switching pages without smooth scrolling, plus 500 ms of run, lets the page's
            // fragment build its view before the lookup.
            pager.setCurrentItem(i, false);
            run(host, 500);
            assertNotNull(page(popup, i).findViewById(views[i]));
            AppHost.screenshot(popup, "media-popup" + i);
        }
        TextView pdfPage = page(popup, 5).findViewById(R.id.textPdf);
        assertEquals("1/2", pdfPage.getText().toString());
        page(popup, 5).findViewById(R.id.imagePdfNext).performClick();
        run(host, 500);
        assertEquals("2/2", pdfPage.getText().toString());
        // On the last page the next button is disabled, and previous goes back to the first page.
        assertFalse(page(popup, 5).findViewById(R.id.imagePdfNext).isEnabled());
        page(popup, 5).findViewById(R.id.imagePdfPrevious).performClick();
        run(host, 500);
        assertEquals("1/2", pdfPage.getText().toString());
        pager.setCurrentItem(2, false);
        run(host, 500);
        // Returning to the image page after the others were shown must still find its picture
        // loaded.
        assertNotNull(((ImageView) page(popup, 2).findViewById(R.id.image)).getDrawable());

        // A thumbnail opens its page; auto play then turns the pages every 5 s, then every 10 s, then stops.
        pager.setCurrentItem(0, false);
        run(host, 500);
        // The thumbnail at position 1 must move the pager to page 1 straight away.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, pager.getCurrentItem());
        View autoPlay = popup.findViewById(R.id.layout6);
        // Trace: the first tap turns pages every 5 s, so page 1 becomes 2 after 5250 ms. The
        // second tap sets 10 s, so the page is still 2 after 5250 ms and becomes 3 after 5000 ms
        // more. The third tap stops, and the page stays 3 for 10250 ms.
        autoPlay.performClick();
        run(host, 5250);
        assertEquals(2, pager.getCurrentItem());
        autoPlay.performClick();
        run(host, 5250);
        assertEquals(2, pager.getCurrentItem());
        run(host, 5000);
        assertEquals(3, pager.getCurrentItem());
        autoPlay.performClick();
        run(host, 10250);
        assertEquals(3, pager.getCurrentItem());
        // With auto play off, text3 must be empty.
        assertEquals("", ((TextView) popup.findViewById(R.id.text3)).getText().toString());

        popup.findViewById(R.id.imageFullscreen).performClick();
        assertTrue((popup.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0
                || (popup.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        popup.findViewById(R.id.imageOrientation).performClick();
        assertNotEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, popup.getRequestedOrientation());

        // "Open in app" goes back to the folder on the main screen.
        popup.findViewById(R.id.image8).performClick();
        run(host, 1000);
        assertTrue(popup.isFinishing());
        MainActivity main = host.waitFor(MainActivity.class, 5000);
        // SideMenu's current file must be the popup's folder after the main screen comes back.
        assertEquals(dir.getPath(), com.evletor.rfm.item.SideMenu.getInstance().getCurrentFile().getPath());
    }

    @Test
    public void notificationButtonsDriveTheList() throws Exception {
        PopupList list = folder(60000, "a.mp3", "b.mp4", "c.mp3");
        // The popup is launched directly with the list extra, as from the app's notification, and
        // not through the main screen.
        Activity popup = host.launch(PopupActivity.class, new Intent(host.app, PopupActivity.class).putExtra("extra_list", list));
        PlayerController engine = PopupInstance.getInstance(host.app).getEngine();
        // The play button on page 0 starts a.mp3.
        page(popup, 0).findViewById(R.id.imagePlayCircle).performClick();
        until(host, engine, PlayerState.PLAYING);
        page(popup, 0).findViewById(R.id.image8).performClick();
        // After these two taps the notification must exist with the folder label and "1/3", the
        // first of three files.
        page(popup, 0).findViewById(R.id.image5).performClick();
        View shown = drawn(host);
        assertEquals("Media", ((TextView) shown.findViewById(R.id.text1)).getText().toString());
        assertEquals("1/3", ((TextView) shown.findViewById(R.id.text4)).getText().toString());

        // In the notification, image4 moves to the next file and image2 to the previous one; two
        // presses of image3 stop and then play again.
        press(host, R.id.image4);
        untilPlays(engine, "b.mp4");
        press(host, R.id.image2);
        untilPlays(engine, "a.mp3");
        press(host, R.id.image3);
        until(host, engine, PlayerState.STOPPED);
        press(host, R.id.image3);
        untilPlays(engine, "a.mp3");

        // Repeat steps to the next play mode and shows it; the timer steps to its next level.
        press(host, R.id.image5);
        assertEquals(PlayMode.SINGLE_REPEAT, PopupInstance.getInstance(host.app).getRepeatMode());
        assertTrue(decoder(engine).isLooping());
        // The notification's repeat icon must come from the same resource that
        // ReplayControls.repeatIconResource gives for SINGLE_REPEAT.
        assertEquals(ReplayControls.repeatIconResource(PlayMode.SINGLE_REPEAT), shadowOf(((ImageView) drawn(host).findViewById(R.id.image5)).getDrawable()).getCreatedFromResId());
        press(host, R.id.image6);
        assertEquals(Level.LEVEL_1, PopupInstance.getInstance(host.app).getRepeatLevel());
        // An hour later the sleep timer runs out and stops the (repeating) track.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(59));
        run(host, 500);
        assertEquals("a.mp3", playing(engine));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        until(host, engine, PlayerState.STOPPED);
        // When the timer runs out, it must return to LEVEL_0 as well as stop playback.
        assertEquals(Level.LEVEL_0, PopupInstance.getInstance(host.app).getRepeatLevel());
    }

    @Test
    public void playModesPickTheNextItem() throws Exception {
        PopupList list = folder(2000, "a.mp3", "b.mp3", "c.mp3", "d.mp3");
        PlayerController engine = PopupInstance.getInstance(host.app).getEngine();
        // The list is sent with background set for every case below.
        list.background = true;
        // Each case holds the mode, the start position and the names expected in turn, with 2000
        // ms tracks. For example, LIST from 1 plays b, c and d, then stops, and LIST_BACK_REPEAT
        // from 1 plays b and a, then wraps to d.
        String[][] cases = {
                {"LIST", "1", "b.mp3 c.mp3 d.mp3 STOPPED"},
                {"LIST_REPEAT", "2", "c.mp3 d.mp3 a.mp3"},
                {"LIST_BACK", "2", "c.mp3 b.mp3 a.mp3 STOPPED"},
                {"LIST_BACK_REPEAT", "1", "b.mp3 a.mp3 d.mp3"},
                {"SINGLE_REPEAT", "2", "c.mp3 c.mp3"},
        };
        for (String[] c : cases) {
            list.repeat = PlayMode.valueOf(c[0]);
            list.pos = Integer.parseInt(c[1]);
            send(list, PlayerControlAction.START_PLAYING);
            StringBuilder seen = new StringBuilder();
            for (String expected : c[2].split(" ")) {
                // Waits up to 5 s for each expected entry, records what is playing, and then plays
                // 1500 ms into that track so the next change comes soon after.
                for (int i = 0; i < 20 && !playing(engine).equals(expected); i++) run(host, 250);
                seen.append(seen.length() == 0 ? "" : " ").append(playing(engine));
                if (!expected.equals("STOPPED")) run(host, 1500);
            }
            // The mode name is the failure message, so it tells which case failed.
            assertEquals(c[0], c[2], seen.toString());
            // Stopping between cases makes each START_PLAYING begin from a stopped engine.
            send(list, PlayerControlAction.STOP_PLAYING);
        }

        // Random: every item once, then a stop.
        list.repeat = PlayMode.LIST_RANDOM;
        list.pos = 0;
        send(list, PlayerControlAction.START_PLAYING);
        until(host, engine, PlayerState.PLAYING);
        java.util.List<String> order = new java.util.ArrayList<>();
        // Samples every 250 ms for up to 20 s and records a name only when it differs from the
        // last one recorded, so each 2000 ms track is counted once while it plays.
        for (int i = 0; i < 80 && engine.getState() != PlayerState.STOPPED; i++) {
            String now = playing(engine);
            if (engine.getState() == PlayerState.PLAYING && (order.isEmpty() || !order.get(order.size() - 1).equals(now))) order.add(now);
            run(host, 250);
        }
        // Four entries holding all four names means each file played exactly once before the stop.
        assertEquals(order.toString(), 4, order.size());
        assertEquals(new HashSet<>(Arrays.asList("a.mp3", "b.mp3", "c.mp3", "d.mp3")), new HashSet<>(order));
        assertEquals(PlayerState.STOPPED, engine.getState());
    }
}
