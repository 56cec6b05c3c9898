/*
 * Drives MainActivity's storage screen through the real launch path against a new folder under
 * external storage holding a.txt, b.txt and sub/a.txt, then checks the files on disk after copy,
 * move, rename, zip, unzip, delete, share, favourite and capture actions. option() rebuilds the
 * options menu before each choice, so an item the current state does not offer fails the test.
 * row() asks the adapter for a fresh view rather than reading laid-out grid children. Any action
 * that starts work on the app's threads is followed by settle() before its result is read, and
 * dialogs are found as the latest one shown.
 */
package com.evletor.rfm.view.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.util.CryptoUtils;
import app.util.FileUtils;
import com.evletor.android.rfm.R;
import com.evletor.rfm.AppHost;
import com.evletor.rfm.IntroActivity;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.item.FavoriteManager;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.item.ShareRecord;
import com.evletor.rfm.item.ShareRepository;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.server.AuthManager;
import com.evletor.rfm.view.dialog.CaptureDialog;
import com.evletor.rfm.view.dialog.ConfirmDialog;
import com.evletor.rfm.view.dialog.SelectionDialog;
import com.evletor.rfm.view.dialog.ShareDialog;
import com.evletor.rfm.view.dialog.WarningDialog;
import standin.MediaScannerConnectionStandIn;

/**
 * The storage screen's file operations, favourites, shares and captures, driven from the launcher as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageJobsTest {
    /**
     * Options-menu item ids; option() checks that the rebuilt menu offers each one before
     * selecting it.
     */
    private static final int COPY = 3, MOVE = 4, PASTE = 5, REMOVE = 6, RENAME = 7, ZIP = 8, UNZIP = 9, SHARE = 10, SORT_SIZE = 13, SORT_TIME = 14;

    private AppHost host;
    private MainActivity main;
    private File dir;

    @After
    public void stop() throws Exception {
        AppHost.stopLauncher();
    }

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // nanoTime in the name keeps anything from an earlier run out of the folder, so the clash
        // and rename checks start from exactly these three files.
        dir = new File(FileUtils.externalStorageDir, "ops" + System.nanoTime());
        write("a.txt", "hello");
        write("b.txt", "second");
        write("sub/a.txt", "old");
        Activity intro = host.launch(IntroActivity.class, null);
        // The handover from the intro may take up to 60000 ms here.
        main = host.waitFor(MainActivity.class, 60000);
        // The main screen covers the intro, which stops as on a phone.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(intro);
        // Every test starts inside dir: the Storage section first, then the folder's row.
        drawer(SideMenu.Section.STORAGE);
        tap(dir.getName());
    }

    private void write(String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    /** Runs the posted work, the workers and the row animations to their end. */
    private void settle() throws Exception {
        host.idleFor(300);
        // Two rounds, because work a worker finishes can post to the main looper, and that can
        // start more work on the workers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.idleFor(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private void drawer(SideMenu.Section section) throws Exception {
        ListView list = main.findViewById(R.id.list);
        // The drawer position is found through SideMenu.getMenus(), not by assuming it matches the
        // section's ordinal.
        for (int i = 0; i < SideMenu.getMenus().length; i++) {
            if (SideMenu.getMenus()[i].section == section) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        settle();
    }

    private View row(String name) {
        StorageFragment fragment = main.getStorageFragment();
        for (int i = 0; i < fragment.getStorage().size(); i++) {
            // A null name matches the NULL-kind entry, the new-folder tile, which fileOperations
            // taps to make a folder.
            if (name == null ? fragment.getStorage().get(i).kind == com.evletor.rfm.item.Item.ItemKind.NULL : name.equals(fragment.getStorage().get(i).getName())) {
                // A view built by the adapter has its click handlers bound even when the grid has
                // not laid that position out, so no measuring is needed; since absence throws, a
                // bare row(name) call checks that the entry is listed.
                return fragment.getListAdapter().getView(i, null, (ViewGroup) fragment.getView().findViewById(R.id.gridEntries)).findViewById(R.id.layoutEffect);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private void tap(String name) throws Exception {
        row(name).performClick();
        settle();
    }

    private void select(String... names) {
        // Item 1 turns on multi-select, so each click below adds a row to the selection instead of
        // opening it.
        option(1);
        for (String name : names) row(name).performClick();
        host.idle();
    }

    private void option(int id) {
        RoboMenu menu = new RoboMenu(main);
        // onCreatePanelMenu fills a new menu as the action bar would, so the menu reflects the
        // current section and selection.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull("option " + id, menu.findItem(id));
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    private <T extends Dialog> T dialog(Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog counts, and only while it is showing; on failure the message
        // names the dialog actually found.
        assertTrue(String.valueOf(dialog), type.isInstance(dialog) && dialog.isShowing());
        return type.cast(dialog);
    }

    private void confirm(int button) throws Exception {
        dialog(Dialog.class).findViewById(button).performClick();
        settle();
    }

    private void type(Dialog dialog, int field, String text) throws Exception {
        EditText edit = dialog.findViewById(field);
        edit.setText(text);
        // The dialogs act on the editor's Done action, so setting the text alone commits nothing.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /** Another app that handles the action, as a phone has a camera, a recorder, a viewer and a mail app. */
    private static void answer(String action, String typed) throws Exception {
        // The component is named after the action, so each answer() call adds a separate activity.
        ComponentName app = new ComponentName("other." + action, "other.Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With no data type the filter matches only intents that carry no type, as the capture
        // actions send them.
        if (typed != null) filter.addDataType(typed);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private static void shot(Dialog dialog, String name) throws Exception {
        View root = dialog.getWindow().getDecorView();
        // The width is fixed at 640 and the height left open, so the dialog keeps its natural
        // height and the bitmap is sized to it; the PNG goes to the target folder under the
        // working directory.
        root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, 640, root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(640, root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // Copy, then paste into another folder where the name clashes; overwrite replaces it, the row shows.
    @Test
    public void copyPasteOverwrites() throws Exception {
        // The long press selects a.txt alone.
        row("a.txt").performLongClick();
        option(COPY);
        tap("sub");
        option(PASTE);
        // sub already holds an a.txt, so the paste stops at a SelectionDialog.
        shot(dialog(SelectionDialog.class), "storage-copy-clash");
        // imageBottom2 is the overwrite choice.
        dialog(SelectionDialog.class).findViewById(R.id.imageBottom2).performClick();
        host.idle();
        // Checked before settle(), while the copy's message row is still on screen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMessageBox).getVisibility());
        AppHost.screenshot(main, "storage-copy");
        settle();
        assertEquals("hello", read("sub/a.txt"));
        assertEquals("hello", read("a.txt"));
        // Pasted again into its own folder, the copy takes a new name beside it.
        main.onBackPressed();
        settle();
        option(PASTE);
        settle();
        // The clipboard still holds a.txt after the first paste; in its own folder the copy gets
        // the name "a Copy 1.txt".
        assertEquals("hello", read("a Copy 1.txt"));
    }

    // Cut two files; skip keeps the clashing one where it was, the other moves; cancel moves nothing.
    @Test
    public void moveSkipsAndCancels() throws Exception {
        select("a.txt", "b.txt");
        option(MOVE);
        option(1);
        tap("sub");
        option(PASTE);
        // imageBottom1 is the skip choice: the clashing a.txt stays in dir and b.txt moves.
        dialog(SelectionDialog.class).findViewById(R.id.imageBottom1).performClick();
        settle();
        assertEquals("old", read("sub/a.txt"));
        assertEquals("second", read("sub/b.txt"));
        assertFalse(new File(dir, "b.txt").exists());

        main.onBackPressed();
        settle();
        row("a.txt").performLongClick();
        option(MOVE);
        tap("sub");
        option(PASTE);
        SelectionDialog prompt = dialog(SelectionDialog.class);
        // imageTopLeft cancels the whole paste, closing the prompt.
        prompt.findViewById(R.id.imageTopLeft).performClick();
        settle();
        assertFalse(prompt.isShowing());
        assertEquals("hello", read("a.txt"));
        assertEquals("old", read("sub/a.txt"));
    }

    // A folder pasted into itself is refused with a warning; pasted elsewhere it is copied whole.
    @Test
    public void folderIntoItselfWarns() throws Exception {
        row("sub").performLongClick();
        option(COPY);
        tap("sub");
        // This pastes sub inside sub itself.
        option(PASTE);
        dialog(WarningDialog.class).dismiss();
        assertFalse(new File(dir, "sub/sub").exists());

        // Written on disk behind the app's back; going back and settling lists dir again, so
        // "other" appears, and the clipboard still holds sub after the refusal.
        write("other/x.txt", "x");
        main.onBackPressed();
        settle();
        tap("other");
        option(PASTE);
        settle();
        assertEquals("old", read("other/sub/a.txt"));
    }

    // The row's cancel button stops the copy before it writes.
    @Test
    public void cancelStopsCopy() throws Exception {
        row("b.txt").performLongClick();
        option(COPY);
        tap("sub");
        option(PASTE);
        ViewGroup rows = main.findViewById(R.id.layoutMessageContainer);
        // The first child is the copy's message row; its cancel runs before settle(), so the copy
        // never writes, and the row itself stays in the container.
        rows.getChildAt(0).findViewById(R.id.imageTopLeft).performClick();
        settle();
        assertFalse(new File(dir, "sub/b.txt").exists());
        assertEquals(1, rows.getChildCount());
    }

    // Rename (a taken name warns; name, extension, a folder without one), zip, unzip (also an archive without folder entries), delete, new folder and share.
    @Test
    public void fileOperations() throws Exception {
        row("b.txt").performLongClick();
        option(RENAME);
        // editText1 is the name field; "a" would give a.txt, which exists, so a warning appears
        // and b.txt keeps its name.
        type(dialog(Dialog.class), R.id.editText1, "a");
        dialog(WarningDialog.class).dismiss();
        assertEquals("second", read("b.txt"));
        row("a.txt").performLongClick();
        option(RENAME);
        type(dialog(Dialog.class), R.id.editText1, "renamed");
        row("b.txt").performLongClick();
        option(RENAME);
        // editText2 is the extension field, so b.txt becomes b.md.
        type(dialog(Dialog.class), R.id.editText2, "md");
        row("sub").performLongClick();
        option(RENAME);
        // A folder's rename dialog hides the extension field.
        assertEquals(View.GONE, dialog(Dialog.class).findViewById(R.id.editText2).getVisibility());
        type(dialog(Dialog.class), R.id.editText1, "folder");
        assertEquals("hello", read("renamed.txt"));
        assertEquals("second", read("b.md"));
        assertEquals("old", read("folder/a.txt"));

        row("renamed.txt").performLongClick();
        option(ZIP);
        // imageBottom2 confirms; the archive is named after the file (renamed.zip) and unzips into
        // a folder of the same base name.
        confirm(R.id.imageBottom2);
        row("renamed.zip").performLongClick();
        option(UNZIP);
        confirm(R.id.imageBottom2);
        assertEquals("hello", read("renamed/renamed.txt"));
        // Many zip tools write no entry for a folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "flat.zip")))) {
            zip.putNextEntry(new ZipEntry("z1.txt"));
            zip.write('1');
            zip.putNextEntry(new ZipEntry("zd/z2.txt"));
            zip.write('2');
        }
        // goToPath lists dir again, so the new archive shows up.
        main.goToPath(dir.getPath());
        settle();
        row("flat.zip").performLongClick();
        option(UNZIP);
        confirm(R.id.imageBottom2);
        assertEquals("2", read("flat/zd/z2.txt"));
        // row() throws when an entry is absent, so this checks that flat is listed.
        row("flat");
        // An archive larger than the free space is refused with a warning (the sparse file takes no room itself).
        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(dir, "big.zip"), "rw")) {
            // 1L << 30 is 1073741824 bytes: with 10 GiB free the archive claims 11 GiB, so it
            // cannot fit and the warning text must be insufficient_storage.
            big.setLength(FileUtils.externalStorageDir.getFreeSpace() + (1L << 30));
        }
        main.goToPath(dir.getPath());
        settle();
        row("big.zip").performLongClick();
        option(UNZIP);
        confirm(R.id.imageBottom2);
        assertEquals(main.getString(R.string.insufficient_storage), ((TextView) dialog(WarningDialog.class).findViewById(R.id.textBottom)).getText().toString());
        dialog(WarningDialog.class).dismiss();
        new File(dir, "big.zip").delete();

        row("b.md").performLongClick();
        option(REMOVE);
        // imageBottom1 declines, so b.md stays; the selection also survives, which lets REMOVE be
        // chosen again without another long press.
        dialog(ConfirmDialog.class).findViewById(R.id.imageBottom1).performClick();
        settle();
        assertTrue(new File(dir, "b.md").exists());
        option(REMOVE);
        confirm(R.id.imageBottom2);
        assertFalse(new File(dir, "b.md").exists());

        // The new-folder tile; the name typed into its dialog becomes a directory in dir.
        row(null).performClick();
        type(dialog(Dialog.class), R.id.editText, "made");
        assertTrue(new File(dir, "made").isDirectory());
        row("made");

        // Registered so that an ACTION_SEND of any type resolves to an app.
        answer(Intent.ACTION_SEND, "*/*");
        row("renamed.txt").performLongClick();
        option(SHARE);
        dialog(ConfirmDialog.class).findViewById(R.id.imageBottom2).performClick();
        // Runs the work the confirm button posted, which starts the chooser.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent in EXTRA_INTENT; its stream is a plain file Uri to
        // renamed.txt.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(dir, "renamed.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Coming back from the chooser resumes the activity, and that must hide the progress
        // layout.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(View.GONE, main.findViewById(R.id.jsLayoutProgress).getVisibility());
    }

    // The star adds the folder, the Favorite section lists and opens it, the star removes it.
    @Test
    public void favourites() throws Exception {
        // The star on the path bar adds the current folder to the favourites, and a second click
        // on it removes the folder.
        main.findViewById(R.id.imagePathFavorite).performClick();
        assertTrue(FavoriteManager.getInstance().contains(main, dir.getPath()));
        drawer(SideMenu.Section.FAVORITE);
        AppHost.screenshot(main, "storage-favourites");
        tap(dir.getName());
        assertEquals(dir.getPath(), SideMenu.getInstance().getCurrentPath());
        row("a.txt");
        main.findViewById(R.id.imagePathFavorite).performClick();
        assertFalse(FavoriteManager.getInstance().contains(main, dir.getPath()));
    }

    // The Favorite section sorts by the time each favourite was stored, or by its size.
    @Test
    public void favouritesSortByTimeOrSize() throws Exception {
        FavoriteManager.getInstance().add(main, new File(dir, "b.txt").getPath());
        // 10 ms apart, so the two stored times differ.
        Thread.sleep(10);
        FavoriteManager.getInstance().add(main, new File(dir, "a.txt").getPath());
        drawer(SideMenu.Section.FAVORITE);
        // The direction is read, not set, so both expected orders are written out.
        boolean up = SettingsManager.getInstance().isSortAscending(main, SideMenu.Section.FAVORITE);
        option(SORT_TIME);
        settle();
        // By time, b.txt was stored first; by size, a.txt ("hello", 5 bytes) comes before b.txt
        // ("second", 6 bytes) when ascending.
        assertEquals(up ? "[b.txt, a.txt]" : "[a.txt, b.txt]", names());
        option(SORT_SIZE);
        settle();
        assertEquals(up ? "[a.txt, b.txt]" : "[b.txt, a.txt]", names());
    }

    private String names() {
        java.util.List<String> names = new java.util.ArrayList<>();
        StorageFragment fragment = main.getStorageFragment();
        for (int i = 0; i < fragment.getStorage().size(); i++) names.add(fragment.getStorage().get(i).getName());
        return names.toString();
    }

    // The share button's dialog sets permissions and a password; the Share section shows them; a guest logs in.
    @Test
    public void shares() throws Exception {
        main.findViewById(R.id.imagePathShare).performClick();
        ShareDialog share = dialog(ShareDialog.class);
        // Two permission toggles are switched before the password is typed; the stored options
        // string is checked as it stands.
        share.findViewById(R.id.image1).performClick();
        share.findViewById(R.id.image4).performClick();
        shot(share, "storage-share-dialog");
        // Typing the password and pressing Done saves the share for dir.
        type(share, R.id.editText, "guest");
        ShareRecord record = ShareRepository.getInstance().findByPath(main, dir.getPath());
        assertEquals("uxxnx", record.item.options);

        drawer(SideMenu.Section.SHARE);
        View shown = row(dir.getName());
        AppHost.screenshot(main, "storage-shares");
        View item = (View) shown.getParent();
        assertEquals(View.VISIBLE, item.findViewById(R.id.image1).getVisibility());
        assertEquals(View.INVISIBLE, item.findViewById(R.id.image3).getVisibility());
        // The password "guest" appears as its first three letters followed by one asterisk.
        assertEquals("gue*", ((TextView) item.findViewById(R.id.text1)).getText().toString());

        AuthManager auth = AuthManager.getInstance();
        // The share's password is checked as an md5Iterated hash with 1000 rounds, the same form
        // WebServerRule uses; a wrong password gives an empty result.
        auth.init(main);
        assertNotEquals("", auth.login(main, auth.sign(CryptoUtils.md5Iterated("guest", 1000))));
        assertEquals("", auth.login(main, auth.sign(CryptoUtils.md5Iterated("other", 1000))));

        tap(dir.getName());
        // Clicking the share button on a folder that is already shared removes its share.
        main.findViewById(R.id.imagePathShare).performClick();
        assertFalse(ShareRepository.getInstance().existsByPath(main, dir.getPath()));
    }

    private ShadowActivity.IntentForResult captureStarted() {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (started != null && started.requestCode == -1);
        assertNotNull("no capture started", started);
        return started;
    }

    /** The camera writes through the content URI it was handed, as on Android 7 and later; the file lands in the folder. */
    private File captured(ShadowActivity.IntentForResult started, String folder, byte[] data) throws Exception {
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        try (java.io.OutputStream out = main.getContentResolver().openOutputStream(output)) {
            out.write(data);
        }
        // The file's name is the Uri's last path segment inside the public folder, so the content
        // Uri must map there.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), output.getLastPathSegment());
        assertTrue(file.getPath(), file.exists());
        return file;
    }

    // The Image section's capture button starts the camera; the photo opens CaptureDialog, is indexed and opens.
    @Test
    public void capturePhoto() throws Exception {
        answer(MediaStore.ACTION_IMAGE_CAPTURE, null);
        answer(Intent.ACTION_VIEW, "image/*");
        View capture = main.findViewById(R.id.imagePathCapture);
        // The capture button is hidden in the Storage section and appears once the Image section
        // is picked.
        assertEquals(View.GONE, capture.getVisibility());
        drawer(SideMenu.Section.IMAGE);
        capture.performClick();
        ShadowActivity.IntentForResult started = captureStarted();
        // The mask keeps the low 16 bits, since a request made from a support-library fragment
        // carries the fragment's index above them.
        assertEquals(1003, started.requestCode & 0xffff);
        File photo = captured(started, Environment.DIRECTORY_PICTURES, new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        // The result intent is empty, so the app has to find the photo through the output Uri it
        // handed out.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        settle();
        CaptureDialog dialog = dialog(CaptureDialog.class);
        shot(dialog, "storage-capture");
        assertEquals(photo.getName().replace(".jpg", ""), ((TextView) dialog.findViewById(R.id.text2)).getText().toString());
        // Reloading lists the storage root again, where the Pictures folder now shows.
        main.reload();
        settle();
        row("Pictures");
        // image1 in CaptureDialog opens the photo in the registered image viewer.
        dialog.findViewById(R.id.image1).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("image/jpeg", view.getType());
    }

    // The recorder's sound in the storage root is moved into Music and indexed.
    @Test
    public void captureSound() throws Exception {
        answer(MediaStore.Audio.Media.RECORD_SOUND_ACTION, null);
        drawer(SideMenu.Section.AUDIO);
        main.findViewById(R.id.imagePathCapture).performClick();
        ShadowActivity.IntentForResult started = captureStarted();
        assertEquals(1002, started.requestCode & 0xffff);
        // A unique file in the storage root, entered in MediaStore with its DATA path, so the
        // content Uri in the result resolves to it.
        File sound = new File(FileUtils.externalStorageDir, "rec" + System.nanoTime() + ".3gpp");
        Files.write(sound.toPath(), new byte[16]);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sound.getPath());
        Uri uri = main.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        String name = ((TextView) dialog(CaptureDialog.class).findViewById(R.id.text2)).getText().toString();
        // Afterwards the root file is gone and the dialog's name starts with Audio_.
        assertFalse(sound.exists());
        assertTrue(name, name.startsWith("Audio_"));
    }

    // A video's output Uri survives the activity being recreated while the camera runs.
    @Test
    public void captureUriSurvivesRestart() throws Exception {
        answer(MediaStore.ACTION_VIDEO_CAPTURE, null);
        drawer(SideMenu.Section.VIDEO);
        // A new MainActivity from a controller takes the place of main, so the test can recreate
        // it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.imagePathCapture).performClick();
        ShadowActivity.IntentForResult started = captureStarted();
        assertEquals(1001, started.requestCode & 0xffff);
        File video = captured(started, Environment.DIRECTORY_MOVIES, new byte[16]);
        controller.recreate();
        main = controller.get();
        // The result goes to the recreated instance with no data, so only the output Uri saved
        // before recreation can name the video.
        shadowOf(main).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
        settle();
        assertEquals(video.getName().replace(".mp4", ""), ((TextView) dialog(CaptureDialog.class).findViewById(R.id.text2)).getText().toString());
    }
}
