/*
 * Drives MainActivity the way a user reaches it: start() copies a small folder into storage,
 * launches IntroActivity, waits for MainActivity and stops the intro, and each test then taps
 * drawer rows, grid rows and options-menu items and checks what the screen shows. Robolectric
 * neither lays out nor animates on its own, so settle() first lets the app's threads finish and
 * then measures, lays out and draws the window at 720×1280. row(), tap() and indexOf() read grid
 * children that exist only after that, so every step that changes the listing is followed by
 * settle().
 */
package com.evletor.rfm.view.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.evletor.android.rfm.R;
import com.evletor.rfm.AppHost;
import com.evletor.rfm.IntroActivity;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.dialog.SettingsDialog;
import com.evletor.rfm.view.dialog.StorageDialog;
import com.evletor.rfm.view.dialog.WarningDialog;
import standin.MediaScannerConnectionStandIn;

/**
 * The main screen as a user drives it from the launcher: drawer, Home, storage, albums, apps, opening files and
 * selection. The copied files are indexed first, as the phone's own media scanner does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class)
public class MainScreenTest {
    /**
     * Tests wait on this host's idle calls so that work queued on the app's threads can finish
     * before they check anything.
     */
    private AppHost host;
    private MainActivity main;
    /**
     * The copied folder: b.txt (5 bytes), a.html (9 bytes), the empty folder sub and the hidden
     * file .h (1 byte).
     */
    private File folder;

    @After
    public void stop() throws Exception {
        AppHost.stopLauncher();
    }

    @Before
    public void start() throws Exception {
        host = new AppHost();
        File source = new File(host.app.getCacheDir(), "docs");
        source.mkdirs();
        write(new File(source, "b.txt"), "hello");
        write(new File(source, "a.html"), "<p>hi</p>");
        new File(source, "sub").mkdir();
        write(new File(source, ".h"), "x");
        // copyIn returns where the folder now sits on storage; the tests navigate there, not to
        // the cache copy.
        folder = host.copyIn(source);
        IntroActivity intro = host.launch(IntroActivity.class, null);
        // The intro hands over to MainActivity; waitFor allows it up to 20000 ms and gives null if
        // the handover never happens.
        main = host.waitFor(MainActivity.class, 20000);
        assertNotNull(main);
        // The main screen covers the intro, which stops, as on a phone.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(intro);
        settle();
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Lets listings built on the workers arrive, animations end and rows lay out. */
    private void settle() throws Exception {
        host.idleFor(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = main.getWindow().getDecorView();
        // Measuring and laying out at a fixed size gives the GridView real children, which row()
        // depends on.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // Drawing runs the drawer's slide to its end.
        root.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
        // A second idle runs the work posted during layout and drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.idle();
    }

    private void pick(SideMenu.Section section) throws Exception {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, so the list can take a click at once.
        drawer.openDrawer(GravityCompat.START, false);
        host.idle();
        ListView list = main.findViewById(R.id.list);
        // The drawer position is taken to be the section's ordinal, so the loop in
        // drawerListsElevenSectionsAndPicksEach also checks that the rows follow the enum's order.
        int i = section.ordinal();
        // The row view comes straight from the adapter, because the drawer list may not be laid
        // out yet.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        settle();
    }

    private GridView grid() {
        return main.findViewById(R.id.gridEntries);
    }

    private int indexOf(String name) {
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            Item item = (Item) grid().getAdapter().getItem(i);
            // NULL items (the new-folder tile) are skipped; a name that is not listed fails the
            // test instead of returning an index.
            if (item.kind != Item.ItemKind.NULL && name.equals(item.getFile().getName())) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /** The first letters of the listed names, in order. */
    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            Item item = (Item) grid().getAdapter().getItem(i);
            // Dots are removed before the first letter is taken, so ".h" gives h, "a.html" a,
            // "b.txt" b and "sub" s.
            if (item.kind != Item.ItemKind.NULL) names.append(item.getFile().getName().replace(".", "").charAt(0));
        }
        return names.toString();
    }

    private View row(int position) {
        // Grid children exist only for visible positions and are counted from the first visible
        // one; a row scrolled out of view gives null here.
        return grid().getChildAt(position - grid().getFirstVisiblePosition());
    }

    private void tap(String name) throws Exception {
        row(indexOf(name)).findViewById(R.id.layoutEffect).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerListsElevenSectionsAndPicksEach() throws Exception {
        ListView list = main.findViewById(R.id.list);
        // One drawer row for each SideMenu section.
        assertEquals(11, list.getAdapter().getCount());
        for (SideMenu.Section section : SideMenu.Section.values()) {
            pick(section);
            assertEquals(section, SideMenu.getInstance().getCurrent());
            assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        }
        // The storage source is the one selected: its gauge shows the use, and a second tap opens the usage dialog.
        View bar = main.getSupportActionBar().getCustomView();
        assertTrue(((TextView) bar.findViewById(R.id.text1)).getText().toString().endsWith("%"));
        bar.findViewById(R.id.layout1).performClick();
        host.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof StorageDialog);
    }

    @Test
    public void homeTilesOpenSectionsAndGridsFollowSettings() throws Exception {
        View documents = main.findViewById(R.id.layoutHomeDocument);
        assertEquals("2", ((TextView) documents.findViewById(R.id.textHomeSize)).getText().toString());
        // The media area inside the Documents tile opens the Document section.
        documents.findViewById(R.id.layoutHomeMedia).performClick();
        settle();
        assertEquals(SideMenu.Section.DOCUMENT, SideMenu.getInstance().getCurrent());

        pick(SideMenu.Section.HOME);
        View recent = main.findViewById(R.id.layoutHomeRecent);
        View recentGrid = recent.findViewById(R.id.homeGrid);
        assertEquals(View.VISIBLE, recent.getVisibility());
        // The up arrow collapses the tile's grid while the tile itself stays visible.
        recent.findViewById(R.id.imageHomeUp).performClick();
        assertEquals(View.GONE, recentGrid.getVisibility());
        // Collapsed stays collapsed when Home is built again.
        pick(SideMenu.Section.STORAGE);
        pick(SideMenu.Section.HOME);
        assertEquals(View.GONE, main.findViewById(R.id.layoutHomeRecent).findViewById(R.id.homeGrid).getVisibility());

        SettingsDialog settings = new SettingsDialog(main);
        settings.show();
        // option_home_1 hides the whole Recent tile, not just its grid.
        settings.findViewById(R.id.option_home_1).performClick();
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.layoutHomeRecent).getVisibility());
    }

    @Test
    public void storageOpensFoldersGoesUpAndSwitchesViews() throws Exception {
        main.goToPath(folder.getPath());
        settle();
        assertEquals(folder.getPath(), text(R.id.textPath));
        // Two files, one folder and the new-folder tile; the footer counts them.
        assertEquals(4, grid().getAdapter().getCount());
        assertEquals("2", text(R.id.textFooterFile));
        assertEquals("1", text(R.id.textFooterFolder));
        // Only visible files count: 5 bytes of b.txt plus 9 of a.html give 14; the hidden .h and
        // the empty sub add nothing.
        assertEquals("14.0B+", text(R.id.textFooterSize));
        tap("sub");
        assertEquals(new File(folder, "sub").getPath(), text(R.id.textPath));
        main.onBackPressed();
        settle();
        assertEquals(folder.getPath(), text(R.id.textPath));
        // Tapping the path text moves up one level.
        main.findViewById(R.id.textPath).performClick();
        settle();
        assertEquals(folder.getParent(), text(R.id.textPath));

        main.goToPath(folder.getPath());
        settle();
        // Menu item 11 puts the adapter in grid mode.
        shadowOf(main).clickMenuItem(11);
        settle();
        assertTrue(((EntryListAdapter) grid().getAdapter()).isGridMode());
        // Hidden files show on request; the order follows the sort key and direction.
        shadowOf(main).clickMenuItem(16);
        settle();
        // The four entries plus .h.
        assertEquals(5, grid().getAdapter().getCount());
        // Item 13 is the sort key that StorageJobsTest names SORT_SIZE; item 15 must then exactly
        // reverse the order.
        shadowOf(main).clickMenuItem(13);
        settle();
        String bySize = names();
        shadowOf(main).clickMenuItem(15);
        settle();
        assertEquals(new StringBuilder(bySize).reverse().toString(), names());
        // With sizes .h 1, b.txt 5 and a.html 9, h comes before b exactly when b comes before a,
        // whichever way the sort runs; where sub falls is not checked.
        assertTrue(bySize.indexOf('h') < bySize.indexOf('b') == bySize.indexOf('b') < bySize.indexOf('a'));
        // Item 16 again hides .h, which brings the count back to 4.
        shadowOf(main).clickMenuItem(16);
        settle();
        assertEquals(4, grid().getAdapter().getCount());
        // Back at the top of the root leaves the app.
        main.goToPath("/");
        settle();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void documentsListAlbumsAndAnAlbumItsFiles() throws Exception {
        pick(SideMenu.Section.DOCUMENT);
        assertEquals(2, grid().getAdapter().getCount());
        Item album = (Item) grid().getAdapter().getItem(0);
        assertEquals(Item.ItemKind.ALBUM, album.kind);
        row(0).findViewById(R.id.layoutEffect).performClick();
        settle();
        assertEquals(1, grid().getAdapter().getCount());
        assertEquals(Item.ItemKind.FILE, ((Item) grid().getAdapter().getItem(0)).kind);
    }

    @Test
    public void applicationsListTheAppsAndTapStartsOne() throws Exception {
        pick(SideMenu.Section.APPLICATION);
        // Only the app under test is installed, so the one row is this app, and tapping it starts
        // its IntroActivity.
        assertEquals(1, grid().getAdapter().getCount());
        row(0).findViewById(R.id.layoutEffect).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void openingAFileHandsItToItsViewerOrWarns() throws Exception {
        // A browser on the phone views web pages.
        ComponentName viewer = new ComponentName("viewer", "viewer.Html");
        IntentFilter html = new IntentFilter(Intent.ACTION_VIEW);
        html.addCategory(Intent.CATEGORY_DEFAULT);
        html.addDataType("text/html");
        // The activity is added together with its filter, so a resolve for ACTION_VIEW of
        // text/html finds it.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(viewer, html);
        main.goToPath(folder.getPath());
        settle();
        // No settle() follows, so the intent the click started is read straight away.
        row(indexOf("a.html")).findViewById(R.id.layoutEffect).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("text/html", started.getType());
        assertNotNull(started.getData());

        // No handler is registered for a plain-text view, so the tap shows a WarningDialog, and
        // the progress layout must not be left showing.
        tap("b.txt");
        assertTrue(ShadowDialog.getLatestDialog() instanceof WarningDialog);
        assertEquals(View.GONE, main.findViewById(R.id.jsLayoutProgress).getVisibility());
    }

    @Test
    public void selectionFollowsLongPressMultiSelectAndSelectAll() throws Exception {
        main.goToPath(folder.getPath());
        settle();
        // The theme's primary colour, compared below with the footer text while a selection
        // exists.
        int primary = ThemeColors.getInstance().getPrimaryColor(main);
        int b = indexOf("b.txt");
        // A long press selects the row; while anything is selected, the footer's file count takes
        // the primary colour.
        row(b).findViewById(R.id.layoutEffect).performLongClick();
        settle();
        assertEquals(1, main.getStorageFragment().getStorage().selectedCount());
        assertEquals(primary, ((TextView) main.findViewById(R.id.textFooterFile)).getCurrentTextColor());
        // The panel shows the text file in its in-app preview.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPreview).getVisibility());
        WebView web = main.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPreviewWeb).getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/b.txt"));
        // Back clears the selection before it goes up.
        main.onBackPressed();
        settle();
        assertEquals(0, main.getStorageFragment().getStorage().selectedCount());
        assertEquals(folder.getPath(), text(R.id.textPath));

        // Item 1 turns on multi-select, so the taps below select rows instead of opening a.html in
        // a viewer.
        shadowOf(main).clickMenuItem(1);
        settle();
        tap("a.html");
        tap("b.txt");
        assertEquals(2, main.getStorageFragment().getStorage().selectedCount());
        assertEquals("2", text(R.id.textFooterFile));
        // With both files selected, item 2 clears the selection; pressed again it selects all
        // three entries, the two files and sub, but not the new-folder tile.
        shadowOf(main).clickMenuItem(2);
        settle();
        assertEquals(0, main.getStorageFragment().getStorage().selectedCount());
        shadowOf(main).clickMenuItem(2);
        settle();
        assertEquals(3, main.getStorageFragment().getStorage().selectedCount());
    }
}
