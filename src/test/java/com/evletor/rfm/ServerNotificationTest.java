package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.util.CryptoUtils;
import com.evletor.android.rfm.R;
import com.evletor.rfm.core.IntentActions.ComponentType;
import com.evletor.rfm.core.PreferenceStore;
import standin.MediaScannerConnectionStandIn;

/** The server notification and the home-screen widget: their states and their buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
public class ServerNotificationTest {

    private AppHost host;

    private String text(Notification n) {
        View v = n.contentView.apply(host.app, new FrameLayout(host.app));
        return ((TextView) v.findViewById(R.id.text2)).getText().toString();
    }

    private Notification latest() {
        ServerNotification.getInstance().updateNotification(host.app, host.services.get(0), false);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification fg = shadowOf(nm).getNotification(ComponentType.SERVER_FOREGROUND.ordinal());
        return fg != null ? fg : shadowOf(nm).getNotification(ComponentType.SERVER_BACKGROUND.ordinal());
    }

    @Test
    public void explore() throws Exception {
        host = new AppHost();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("PANEL uncaught " + t); e.printStackTrace(System.out); });
        android.support.v4.content.LocalBroadcastManager.getInstance(host.app).registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(Context c, android.content.Intent i) { System.out.println("PANEL got " + i + " " + i.getExtras()); }
        }, new android.content.IntentFilter("com.evletor.android.rfm.SERVER_EVENT"));
        android.support.v4.content.LocalBroadcastManager.getInstance(host.app).registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(Context c, android.content.Intent i) { System.out.println("PANEL got " + i + " " + i.getExtras()); }
        }, new android.content.IntentFilter("com.evletor.android.rfm.WIDGET_EVENT"));
        AppLauncher.getInstance().getHandler(0).post(() -> System.out.println("PANEL h0 alive"));
        Thread.sleep(300);
        System.out.println("PANEL ip " + MainController.getInstance().getNotifier().getIpAddress(host.app));
        AppWidgetManager awm = AppWidgetManager.getInstance(host.app);
        int widget = shadowOf(awm).createWidget(WidgetProvider.class, R.layout.appwidget);
        View wv = shadowOf(awm).getViewFor(widget);
        System.out.println("PANEL widget " + ((TextView) wv.findViewById(R.id.text)).getText());
        int port; try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        PreferenceStore.getInstance().setPortNumber(host.app, port);
        PreferenceStore.getInstance().setLibraryPath(host.app, "");
        wv.findViewById(R.id.layout2).performClick();
        host.idleFor(1500);
        System.out.println("PANEL services " + host.services);
        ServerNotification.getInstance().updateNotification(host.app, host.services.get(0), false);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("PANEL all " + shadowOf(nm).getAllNotifications() + " fg " + shadowOf(host.services.get(0)).getLastForegroundNotification() + " stopped " + shadowOf(host.services.get(0)).isStoppedBySelf());
        Notification n = latest();
        System.out.println("PANEL n " + (n == null ? null : text(n)));
        PreferenceStore.getInstance().setLibraryPath(host.app, CryptoUtils.md5Iterated("pw", 1000));
        View nv = n.contentView.apply(host.app, new FrameLayout(host.app));
        nv.findViewById(R.id.image2).performClick();
        host.idle();
        System.out.println("PANEL n2 " + text(latest()) + " widget " + ((TextView) shadowOf(awm).getViewFor(widget).findViewById(R.id.text)).getText());
        host.idleFor(3000);
        System.out.println("PANEL n3 " + text(latest()) + " widget " + ((TextView) shadowOf(awm).getViewFor(widget).findViewById(R.id.text)).getText());
        latest().contentIntent.send();
        System.out.println("PANEL act " + host.idle());
        shadowOf(awm).getViewFor(widget).findViewById(R.id.layout2).performClick();
        host.idleFor(2000);
        System.out.println("PANEL n4 " + MainController.getInstance().getNotifier().isOpen() + " " + ((TextView) shadowOf(awm).getViewFor(widget).findViewById(R.id.text)).getText());
    }
}
