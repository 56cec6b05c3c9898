/*
 * Starts the app to its main screen, gives the server a free port and adds a home-screen widget,
 * then drives the notification and widget buttons by rebuilding their PendingIntents and handing
 * the saved intents to MainReceiver. The results are read back by inflating the notification's
 * content view or the widget's view. The server changes state asynchronously, so waitUntil keeps
 * idling the main looper and the host until the expected text appears. server is the one LocalHost
 * held by the MainController singleton, so tearDown closes it, clears its failure and the
 * password, and destroys the started services before the next test.
 */
package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.util.CryptoUtils;
import com.evletor.android.rfm.R;
import com.evletor.rfm.core.IntentActions.ComponentType;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.server.LocalHost;
import standin.MediaScannerConnectionStandIn;

/** The server notification and the home-screen widget: what they show, and their buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
public class ServerNotificationTest {
    private AppHost host;
    private AppWidgetManager widgets;
    private int widget;
    private int port;
    /**
     * Taken from the MainController singleton when the test object is built, so every test shares
     * the same server object.
     */
    private final LocalHost server = MainController.getInstance().getNotifier();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.launch(IntroActivity.class, null);
        host.waitFor(MainActivity.class, 60000);
        // Binding port 0 gives a free port, which is released again for the app's server to use.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        PreferenceStore.getInstance().setPortNumber(host.app, port);
        // Random ports are turned off so the server uses this port, which the expected
        // notification and widget texts contain.
        PreferenceStore.getInstance().setRandomPortEnabled(host.app, false);
        widgets = AppWidgetManager.getInstance(host.app);
        // Creates a widget with WidgetProvider's layout; widget is its id, which widgetText reads.
        widget = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.appwidget);
    }

    @After
    public void tearDown() throws Exception {
        // Closes the server only if a test left it open, then resets its failed state so the next
        // test starts from a closed server.
        if (server.isOpen()) server.close(host.app, "test");
        server.resetFailed();
        // An empty hash means no password again, which the widget test expects before its first
        // press.
        PreferenceStore.getInstance().setPasswordHash(host.app, "");
        host.idleFor(300);
        // Destroys the services the app started so they do not keep working into the next test.
        for (android.app.Service service : host.services) service.onDestroy();
        AppHost.stopLauncher();
    }

    private void waitUntil(Callable<Boolean> done) throws Exception {
        // At most 200 rounds, each advancing the main looper 50 ms and idling the host 50 ms; the
        // condition is called once more after the loop so a timeout fails the assertion.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            host.idleFor(50);
        }
        assertTrue(done.call());
    }

    private Notification notification(ComponentType id) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app posts each notification under its ComponentType ordinal as the id; the result is
        // null if none is posted.
        return shadowOf(nm).getNotification(id.ordinal());
    }

    private String text(ComponentType id) {
        Notification n = notification(id);
        // Returning null lets waitUntil compare with the expected text before the notification
        // exists.
        if (n == null) return null;
        // Inflates the RemoteViews into a throwaway parent to read the line shown in text2.
        return ((TextView) n.contentView.apply(host.app, new FrameLayout(host.app)).findViewById(R.id.text2)).getText().toString();
    }

    private String widgetText() {
        return ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.text)).getText().toString();
    }

    /** A button of the notification or the widget, delivered to the manifest's MainReceiver as the system does. */
    private void press(ComponentType requestCode, String action) {
        // FLAG_NO_CREATE returns only a PendingIntent the app already made with this request code,
        // action and component; if there is none it returns null and the test fails on it.
        PendingIntent button = PendingIntent.getBroadcast(host.app, requestCode.ordinal(),
                new Intent(host.app, MainReceiver.class).setAction(action), PendingIntent.FLAG_NO_CREATE);
        // Calls onReceive directly with the saved intent instead of going through broadcast
        // dispatch.
        new MainReceiver().onReceive(host.app, shadowOf(button).getSavedIntent());
        host.idle();
    }

    @Test
    public void notificationTogglesServer() throws Exception {
        // Without a password, the widget button only reports no_password in the background
        // notification and the server stays closed.
        press(ComponentType.WIDGET_BROADCAST, "com.evletor.android.rfm.WIDGET_EVENT");
        waitUntil(() -> host.app.getString(R.string.no_password).equals(text(ComponentType.SERVER_BACKGROUND)));
        assertFalse(server.isOpen());

        // Stores the hash of "pw" with 1000 rounds, which counts as having a password set.
        PreferenceStore.getInstance().setPasswordHash(host.app, CryptoUtils.md5Iterated("pw", 1000));
        press(ComponentType.MAIN_BROADCAST, "com.evletor.android.rfm.SERVER_NOTIFICATION_EVENT");
        waitUntil(() -> ("http://127.0.0.1:" + port).equals(text(ComponentType.SERVER_FOREGROUND)));
        assertTrue(server.isOpen());
        Intent open = shadowOf(notification(ComponentType.SERVER_FOREGROUND).contentIntent).getSavedIntent();
        // Tapping the notification body opens IntroActivity.
        assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());

        // The same action pressed again closes the server and removes the foreground notification.
        press(ComponentType.MAIN_BROADCAST, "com.evletor.android.rfm.SERVER_NOTIFICATION_EVENT");
        waitUntil(() -> !server.isOpen() && notification(ComponentType.SERVER_FOREGROUND) == null);

        // Keeps this port bound while the server tries to open it, so the start fails and the
        // background notification shows the port followed by port_error, for example "40000 " and
        // then the text.
        try (ServerSocket taken = new ServerSocket(0)) {
            PreferenceStore.getInstance().setPortNumber(host.app, taken.getLocalPort());
            press(ComponentType.MAIN_BROADCAST, "com.evletor.android.rfm.SERVER_NOTIFICATION_EVENT");
            waitUntil(() -> (taken.getLocalPort() + " " + host.app.getString(R.string.port_error)).equals(text(ComponentType.SERVER_BACKGROUND)));
        }
    }

    @Test
    public void widgetTogglesServer() throws Exception {
        assertEquals(host.app.getString(R.string.no_password), widgetText());
        PreferenceStore.getInstance().setPasswordHash(host.app, CryptoUtils.md5Iterated("pw", 1000));
        press(ComponentType.WIDGET_BROADCAST, "com.evletor.android.rfm.WIDGET_EVENT");
        // The widget shows host and port without the http scheme that the notification uses.
        waitUntil(() -> ("127.0.0.1:" + port).equals(widgetText()));
        // The widget's activity PendingIntent, found by its request code, opens IntroActivity.
        assertEquals(IntroActivity.class.getName(), shadowOf(PendingIntent.getActivity(host.app, ComponentType.WIDGET_ACTIVITY.ordinal(),
                new Intent(host.app, IntroActivity.class), PendingIntent.FLAG_NO_CREATE)).getSavedIntent().getComponent().getClassName());

        press(ComponentType.WIDGET_BROADCAST, "com.evletor.android.rfm.WIDGET_EVENT");
        // With the server closed, the widget falls back to the app name.
        waitUntil(() -> !server.isOpen() && host.app.getString(R.string.app_name).equals(widgetText()));

        // While the server starts, both wait; without Wi-Fi the widget says so.
        WidgetProvider.updateAll(host.app, true);
        ServerNotification.getInstance().updateNotification(host.app, null, true);
        // The waiting text has three dots appended.
        assertEquals(host.app.getString(R.string.waiting) + "...", widgetText());
        assertEquals(host.app.getString(R.string.waiting) + "...", text(ComponentType.SERVER_BACKGROUND));
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network; the connectivity broadcast makes the widget check again and show
        // no_wifi.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
        assertEquals(host.app.getString(R.string.no_wifi), widgetText());
    }
}
