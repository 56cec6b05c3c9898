/*
 * Drives the launcher's top menu in Robolectric, from the intro screen through MainActivity,
 * exercising the settings dialog, the server panel, the connect button and the client list. Each
 * test first calls start(), which fixes a free port and opens the menu. Dialogs are captured with
 * tap(), and background work is awaited with waitUntil(), which advances the main looper and the
 * host together. The server notifier is a shared singleton, so tearDown closes it, clears its
 * failure state and the password hash, and destroys services before stopping the launcher, so each
 * test begins from the same state.
 */
package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.ColorUtils;
import app.util.CryptoUtils;
import com.evletor.rfm.core.IntentActions.ComponentType;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.evletor.android.rfm.R;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.server.AuthManager;
import com.evletor.rfm.server.LocalHost;
import com.evletor.rfm.server.StorageDocRoot;
import com.evletor.rfm.view.dialog.ClientDialog;
import com.evletor.rfm.view.dialog.GuideDialog;
import com.evletor.rfm.view.dialog.LockDialog;
import com.evletor.rfm.view.dialog.NetworkDialog;
import com.evletor.rfm.view.dialog.PortDialog;
import com.evletor.rfm.view.dialog.ServerDialog;
import com.evletor.rfm.view.dialog.SettingsDialog;
import standin.MediaScannerConnectionStandIn;

/** The top menu from the launcher: settings, the server panel, connect and the client list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
public class TopMenuTest {
    /**
     * Set in start(). tearDown reads host.app and host.services, so it relies on start() having
     * run, and all four tests call start() first.
     */
    private AppHost host;
    private MainActivity main;
    /**
     * Taken from the MainController singleton when the test object is built, so it is the same
     * notifier the app opens and closes. Tests read its open state, its port text and its client
     * info from it.
     */
    private final LocalHost server = MainController.getInstance().getNotifier();

    /**
     * Launches IntroActivity and waits up to 60000 ms for MainActivity. It then stores a fixed
     * port with random ports off, so every later server start binds a number the test knows and
     * can connect a socket to.
     */
    private void start() throws Exception {
        host = new AppHost();
        host.launch(IntroActivity.class, null);
        main = host.waitFor(MainActivity.class, 60000);
        int port;
        // Binding port 0 lets the OS choose a free port. The try block closes the socket at once,
        // so the app can bind the same number later; the port is only free at that moment, not
        // reserved.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        PreferenceStore.getInstance().setPortNumber(main, port);
        PreferenceStore.getInstance().setRandomPortEnabled(main, false);
        // The server source in the action bar shows the top menu.
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout2).performClick();
        // Runs the click's queued work so the menu is laid out and visible before a test looks at
        // it.
        host.idle();
    }

    /**
     * Polls at most 200 rounds, each advancing the main looper's clock 50 ms and idling the host
     * 50 ms, which gives about 10 s of simulated time. The final assertTrue calls done once more,
     * so a condition that turns true on the last round still passes, and one that never does fails
     * the test.
     */
    private void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            host.idleFor(50);
        }
        assertTrue(done.call());
    }

    /**
     * Clicks the view, lets the resulting work run, then returns the most recently shown dialog.
     * The class argument only fixes T and is never compared with the dialog, so if a different
     * dialog is shown, the error appears as a ClassCastException where the caller assigns the
     * result.
     */
    @SuppressWarnings("unchecked")
    private <T extends Dialog> T tap(View view, Class<T> type) {
        view.performClick();
        host.idle();
        return (T) ShadowDialog.getLatestDialog();
    }

    /**
     * Copies the stream in 8192-byte chunks until read reports end of stream. The tests' requests
     * send Connection: close, so the server closing the socket is what ends the loop.
     */
    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * The connect item toggles the server. connectStartsAndStops shows that one call opens it and
     * the next closes it, so callers track the state themselves.
     */
    private void connect() throws Exception {
        main.findViewById(R.id.layoutMenuConnect).performClick();
        host.idle();
    }

    /**
     * Order matters: the server is closed and its failure flag reset before services are
     * destroyed, and the password hash is cleared so the next test meets no lock. The 300 ms idle
     * lets closing work finish before each created service gets onDestroy and the launcher stops.
     */
    @After
    public void tearDown() throws Exception {
        if (server.isOpen()) server.close(host.app, "test");
        server.resetFailed();
        PreferenceStore.getInstance().setPasswordHash(host.app, "");
        host.idleFor(300);
        for (android.app.Service service : host.services) service.onDestroy();
        AppHost.stopLauncher();
    }

    @Test
    public void settingsAndMenuItems() throws Exception {
        start();
        View menu = main.findViewById(R.id.layoutTopMenu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Clicking the menu background hides it (INVISIBLE), so the action bar item is clicked
        // again to bring the menu back before its icons are tapped.
        menu.performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout2).performClick();

        SettingsDialog settings = tap(main.findViewById(R.id.imageMenuSetting), SettingsDialog.class);
        assertTrue(settings.isShowing());
        // Takes the text after the first space of the first info row, so a row reading "X Y Z"
        // yields "Y Z", which must equal Build.MODEL.
        assertEquals(android.os.Build.MODEL, ((TextView) settings.findViewById(R.id.option_info_0).findViewById(R.id.text)).getText().toString().split(" ", 2)[1]);
        boolean favorites = PreferenceStore.getInstance().isHomeFavoritesShown(main);
        // The home option flips the stored flag at once, while the favourites panel on the home
        // screen changes later: it becomes GONE if it was shown before, VISIBLE if it was hidden.
        settings.findViewById(R.id.option_home_0).performClick();
        assertEquals(!favorites, PreferenceStore.getInstance().isHomeFavoritesShown(main));
        View homeFavorites = main.findViewById(R.id.layoutHomeFavorite);
        waitUntil(() -> homeFavorites.getVisibility() == (favorites ? View.GONE : View.VISIBLE));

        GridView colors = settings.findViewById(R.id.colorsGrid);
        // The grid holds 20 palettes. Clicking position 3 makes palette 3 the theme, and its
        // primary colour must reach both the action bar and the settings bar of the open dialog.
        assertEquals(20, colors.getAdapter().getCount());
        colors.performItemClick(null, 3, 3);
        host.idle();
        int primary = ThemeColors.getInstance().getPrimaryColor(main);
        assertEquals(ThemeColors.getInstance().palettes[3].primaryColor, primary);
        assertEquals(primary, ((ColorDrawable) main.getSupportActionBar().getCustomView().getBackground()).getColor());
        assertEquals(primary, ((ColorDrawable) settings.findViewById(R.id.settingBar_0).getBackground()).getColor());
        settings.dismiss();
        // After enough launches the version row asks for a rating.
        FirebaseRemoteConfig.getInstance().setValue("rfm3_stars", "-2");
        settings = tap(main.findViewById(R.id.imageMenuSetting), SettingsDialog.class);
        FirebaseRemoteConfig.getInstance().setValue("rfm3_stars", null);
        assertEquals(main.getString(R.string.rate_this_app_please), ((TextView) settings.findViewById(R.id.option_info_2).findViewById(R.id.text)).getText().toString());
        settings.dismiss();

        assertTrue(tap(main.findViewById(R.id.imageMenuNetwork), NetworkDialog.class).isShowing());
        // Exit finishes MainActivity.
        main.findViewById(R.id.imageMenuExit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void serverPanel() throws Exception {
        start();
        ServerDialog panel = tap(main.findViewById(R.id.imageMenuServer), ServerDialog.class);
        assertEquals("127.0.0.1", ((TextView) panel.findViewById(R.id.text1)).getText().toString());

        // radio1 turns random ports on and radio2 turns them off again, which leaves the five
        // digit pickers in charge of the port.
        PortDialog ports = tap(panel.findViewById(R.id.text2), PortDialog.class);
        ports.findViewById(R.id.radio1).performClick();
        assertTrue(PreferenceStore.getInstance().isRandomPortEnabled(main));
        ports.findViewById(R.id.radio2).performClick();
        NumberPicker first = ports.findViewById(R.id.picker0);
        for (int id : new int[]{R.id.picker0, R.id.picker1, R.id.picker2, R.id.picker3, R.id.picker4}) {
            ((NumberPicker) ports.findViewById(id)).setValue(0);
        }
        ports.onValueChange(first, 1, 0);
        assertEquals(1024, ports.getPort());
        for (int id : new int[]{R.id.picker0, R.id.picker1, R.id.picker2, R.id.picker3, R.id.picker4}) {
            ((NumberPicker) ports.findViewById(id)).setValue(((NumberPicker) ports.findViewById(id)).getMaxValue());
        }
        ports.onValueChange(first, 0, 6);
        assertEquals(65535, ports.getPort());
        // Dismissing the dialog saves the port. After idling, both the preference and the panel's
        // port row show 65535.
        ports.dismiss();
        host.idle();
        assertEquals(65535, PreferenceStore.getInstance().getPortNumber(main));
        assertEquals("65535", ((TextView) panel.findViewById(R.id.text2)).getText().toString());

        LockDialog lock = tap(panel.findViewById(R.id.image2), LockDialog.class);
        ((EditText) lock.findViewById(R.id.editText)).setText("secret");
        lock.dismiss();
        host.idle();
        assertEquals(CryptoUtils.md5Iterated("secret", 1000), PreferenceStore.getInstance().getPasswordHash(main));
        // Closed untouched, the dialog keeps the password that its placeholder stands for.
        tap(panel.findViewById(R.id.image2), LockDialog.class).dismiss();
        host.idle();
        assertEquals(CryptoUtils.md5Iterated("secret", 1000), PreferenceStore.getInstance().getPasswordHash(main));
        lock = tap(panel.findViewById(R.id.image2), LockDialog.class);
        ((EditText) lock.findViewById(R.id.editText)).setText("");
        lock.dismiss();
        host.idle();
        assertEquals("", PreferenceStore.getInstance().getPasswordHash(main));

        // The welcome text dialog saves only when image1 is clicked. The value then appears in
        // SettingsManager and in the panel's row.
        Dialog welcome = tap(panel.findViewById(R.id.text3), Dialog.class);
        ((EditText) welcome.findViewById(R.id.editText)).setText("Kitchen phone");
        welcome.findViewById(R.id.image1).performClick();
        host.idle();
        assertEquals("Kitchen phone", SettingsManager.getInstance().getWelcomeText(main));
        assertEquals("Kitchen phone", ((TextView) panel.findViewById(R.id.text3)).getText().toString());

        // The logo: a picked image (request 100 through MainActivity), then the default again.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "gallery";
        picker.activityInfo.name = "Pick";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), picker);
        panel.findViewById(R.id.image1).performClick();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        // A blank 64x64 PNG in the cache folder serves as the picked image.
        File image = new File(main.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the pick to MainActivity with a file Uri. The logo is written to the doc root's
        // /logo.png in the background, hence waitUntil rather than an immediate check.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        File logo = StorageDocRoot.docFile(main, "/logo.png");
        waitUntil(() -> SettingsManager.getInstance().isCustomLogoSet(main));
        long custom = logo.length();
        // A second click on the logo goes back to the default. The changed length of logo.png
        // shows the file was rewritten rather than left as the custom image.
        panel.findViewById(R.id.image1).performClick();
        waitUntil(() -> !SettingsManager.getInstance().isCustomLogoSet(main));
        assertNotEquals(custom, logo.length());
    }

    @Test
    public void connectStartsAndStops() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = cm.getActiveNetworkInfo();
        // With no active network, a connect click only shows the no_wifi toast. The saved
        // NetworkInfo is restored afterwards so later connects can proceed.
        shadowOf(cm).setActiveNetworkInfo(null);
        connect();
        assertEquals(main.getString(R.string.no_wifi), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(wifi);

        // With the network back, connecting first shows a LockDialog. Closing it with a password
        // starts the server, and a GuideDialog then shows the address with the live port in text5.
        LockDialog lock = tap(main.findViewById(R.id.layoutMenuConnect), LockDialog.class);
        ((EditText) lock.findViewById(R.id.editText)).setText("secret");
        lock.dismiss();
        host.idle();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof GuideDialog);
        assertTrue(server.isOpen());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text5)).getText().toString()
                .contains("127.0.0.1:" + server.getPortText(main)));
        ShadowDialog.getLatestDialog().dismiss();
        // Auto-off is on: the label counts down, and with one minute picked the idle server closes.
        assertTrue(((TextView) main.findViewById(R.id.textMenuConnect)).getText().toString().matches("\\d+:\\d\\d"));
        assertEquals("127.0.0.1", ((TextView) main.findViewById(R.id.textMenuServer)).getText().toString());
        SettingsDialog settings = tap(main.findViewById(R.id.imageMenuSetting), SettingsDialog.class);
        // This radio is the one-minute auto-off choice that the 61-second advance further down
        // relies on.
        settings.findViewById(R.id.option_etc_5_1).findViewById(R.id.option_radio_1).performClick();
        // A new theme colour recolours the server's notification and its web pages.
        ((GridView) settings.findViewById(R.id.colorsGrid)).performItemClick(null, 7, 7);
        settings.dismiss();
        host.idle();
        // The notification is looked up by the SERVER_FOREGROUND ordinal. Its RemoteViews are
        // inflated into a FrameLayout so the test can read the background colour.
        int primary = ThemeColors.getInstance().palettes[7].primaryColor;
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> primary == ((ColorDrawable) shadowOf(nm).getNotification(ComponentType.SERVER_FOREGROUND.ordinal()).contentView
                .apply(host.app, new FrameLayout(host.app)).findViewById(R.id.layout).getBackground()).getColor());
        // Sends a raw HTTP/1.1 request to the live port. The served page must carry the new
        // primary colour as a hex background-color, which shows that the theme reaches the web
        // pages too.
        try (java.net.Socket browser = new java.net.Socket("127.0.0.1", Integer.parseInt(server.getPortText(main)))) {
            browser.getOutputStream().write("GET / HTTP/1.1\r\nHost: phone\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            String page = new String(readAll(browser.getInputStream()), "UTF-8");
            assertTrue(page.contains("background-color: " + ColorUtils.toHexString(primary)));
        }
        // Advances the main looper 61 s, just past the one-minute limit, with no browser activity.
        // The server must then close and the label return to the start text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitUntil(() -> !server.isOpen() && ((TextView) main.findViewById(R.id.textMenuConnect)).getText().toString().equals(main.getString(R.string.start)));

        // Two connects open and then close the server, which shows the item toggles.
        connect();
        waitUntil(server::isOpen);
        connect();
        waitUntil(() -> !server.isOpen());
        // A port in use shows the error in the server item.
        try (ServerSocket taken = new ServerSocket(0)) {
            PreferenceStore.getInstance().setPortNumber(main, taken.getLocalPort());
            connect();
            waitUntil(() -> main.findViewById(R.id.imageMenuServerError).getVisibility() == View.VISIBLE);
            assertEquals(main.getString(R.string.port_error), ((TextView) main.findViewById(R.id.textMenuServer)).getText().toString());
        }
    }

    @Test
    public void clientListFollowsBrowsers() throws Exception {
        start();
        // With a hash already stored, connect() reaches the GuideDialog without the LockDialog
        // step seen in connectStartsAndStops.
        PreferenceStore.getInstance().setPasswordHash(main, CryptoUtils.md5Iterated("secret", 1000));
        connect();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof GuideDialog);
        Dialog guide = ShadowDialog.getLatestDialog();
        ClientDialog clients = tap(main.findViewById(R.id.imageMenuClient), ClientDialog.class);
        ListView list = clients.findViewById(R.id.list);
        // The client list is empty until a browser has made a request.
        assertEquals(0, list.getAdapter().getCount());

        try (java.net.Socket browser = new java.net.Socket("127.0.0.1", Integer.parseInt(server.getPortText(main)))) {
            // The request carries the current auth cookie as the t parameter together with a
            // mobile Chrome user agent. Only the status line is read, and it must contain " 200".
            browser.getOutputStream().write(("GET /?q=s&t=" + AuthManager.getInstance().getCookie() + " HTTP/1.1\r\nHost: phone\r\n"
                    + "User-Agent: Mozilla/5.0 (Linux; Android 14) Chrome/120 Mobile\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            assertTrue(new java.io.BufferedReader(new java.io.InputStreamReader(browser.getInputStream())).readLine().contains(" 200"));
            // While the socket is open, the list gains one row and the menu's client badge shows
            // the client address.
            waitUntil(() -> list.getAdapter().getCount() == 1);
            waitUntil(() -> ((TextView) main.findViewById(R.id.textMenuClient)).getText().toString().equals("127.0.0.1"));
        }
        // The guide closes once a browser has come.
        assertFalse(guide.isShowing());
        // After the socket closes, the active count drops to 0 and the badge empties, but the row
        // stays in the list. Its image1 is hidden and image2 shows ic_icon_phone_wi for this user
        // agent.
        waitUntil(() -> server.getInfo().countActive() == 0);
        waitUntil(() -> ((TextView) main.findViewById(R.id.textMenuClient)).getText().toString().isEmpty());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.image1).getVisibility());
        assertEquals(R.drawable.ic_icon_phone_wi, shadowOf(((ImageView) row.findViewById(R.id.image2)).getDrawable()).getCreatedFromResId());
        // A browser from another address: both badges show the one active client, not the closed first one.
        try (java.net.Socket browser = new java.net.Socket("127.0.0.1", Integer.parseInt(server.getPortText(main)), java.net.InetAddress.getByName("127.0.0.2"), 0)) {
            browser.getOutputStream().write(("GET /?q=s&t=" + AuthManager.getInstance().getCookie() + " HTTP/1.1\r\nHost: phone\r\n"
                    + "User-Agent: Mozilla/5.0 (Linux; Android 14) Chrome/120 Mobile\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            assertTrue(new java.io.BufferedReader(new java.io.InputStreamReader(browser.getInputStream())).readLine().contains(" 200"));
            waitUntil(() -> ((TextView) main.findViewById(R.id.textMenuClient)).getText().toString().equals("127.0.0.2"));
            waitUntil(() -> ((TextView) main.findViewById(R.id.layout3).findViewById(R.id.text3)).getText().toString().equals("127.0.0.2"));
        }
    }
}
