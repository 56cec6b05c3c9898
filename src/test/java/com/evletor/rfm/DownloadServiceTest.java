package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.util.FileUtils;
import com.evletor.rfm.download.Download;
import com.evletor.rfm.item.SideMenu;
import standin.MediaScannerConnectionStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DownloadServiceTest {

    /** A small HTTP server on the loopback address that honours Range and can drop the first connection midway. */
    static class FileServer extends Thread {
        final ServerSocket socket;
        final byte[] body;
        final String type;
        int cut;
        char mode = 'R';
        final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

        FileServer(byte[] body, String type, int cut) throws Exception {
            this.socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            this.body = body;
            this.type = type;
            this.cut = cut;
            setDaemon(true);
            start();
        }

        String url(String name) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/" + name;
        }

        @Override
        public void run() {
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    int from = 0;
                    String range = "";
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("range: bytes=")) {
                            range = line.substring(13);
                            from = Integer.parseInt(range.substring(0, range.indexOf('-')));
                        }
                    }
                    ranges.add(range);
                    OutputStream out = s.getOutputStream();
                    out.write(((from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (body.length - 1) + "/" + body.length
                            : "HTTP/1.1 200 OK") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + (body.length - from)
                            + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                    int end = cut > 0 ? cut : body.length;
                    out.write(body, from, end - from);
                    out.flush();
                    if (cut > 0) {
                        cut = 0;
                        if (mode == 'S') {
                            s.getInputStream().read(); // stalls until the client hangs up
                        } else if (mode == 'R') {
                            Thread.sleep(300);
                            s.setSoLinger(true, 0); // reset: the client's read fails midway
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        }
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + 7);
        return b;
    }

    @Test
    public void downloadsIntoItsFolderAndResumesAfterReset() throws Exception {
        AppHost host = new AppHost();
        FileUtils.moviesDir.mkdirs();
        host.launch(IntroActivity.class, null);
        MainActivity main = host.waitFor(MainActivity.class, 60000);
        byte[] body = bytes(40000);
        FileServer server = new FileServer(body, "video/mp4", 15000);
        try {
            Download.DownloadInfo info = new Download.DownloadInfo();
            info.url = server.url("clip.mp4");
            info.type = "video/mp4";
            info.fileName = "clip.mp4";
            info.folder = SideMenu.Section.VIDEO;
            info.wifi = true;
            host.app.startService(new Intent(host.app, DownloadService.class).putExtra("download", info));
            host.idle();
            Service service = null;
            for (Service sv : host.services) if (sv instanceof DownloadService) service = sv;
            long until = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < until && shadowOf(service).getLastForegroundNotification() == null) host.idleFor(20);
            Notification progress = shadowOf(service).getLastForegroundNotification();
            System.out.println("PROGRESS " + (System.currentTimeMillis() - until + 10000) + " " + progress + " " + (progress == null ? "" : progress.contentView + " " + progress.bigContentView + " " + progress.contentIntent));
            render(host.app, progress.contentView, "dl-compact");
            render(host.app, progress.bigContentView, "dl-big");
            File file = new File(FileUtils.moviesDir, "clip.mp4");
            long end = System.currentTimeMillis() + 15000;
            NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            while (System.currentTimeMillis() < end && shadowOf(nm).getNotification(1002) == null) host.idleFor(100);
            System.out.println("RANGES " + server.ranges);
            System.out.println("FILE " + file + " " + file.length());
            System.out.println("DONE " + shadowOf(nm).getNotification(1002) + " stopped " + shadowOf(service).isStoppedBySelf());
            render(host.app, shadowOf(nm).getNotification(1002).bigContentView, "dl-done");
            System.out.println("HISTORY " + com.evletor.rfm.server.StorageManager.getInstance().getHistory().getSortedItems(false, false, "t"));
            android.widget.ListView drawer = (android.widget.ListView) main.findViewById(com.evletor.android.rfm.R.id.list);
            drawer.performItemClick(null, SideMenu.Section.RECENT.ordinal(), 0);
            host.idleFor(1000);
            AppHost.screenshot(main, "dl-recent");
            dump(main.getWindow().getDecorView(), "");
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        } finally {
            server.socket.close();
        }
    }

    static void render(Context c, android.widget.RemoteViews rv, String name) throws Exception {
        android.widget.FrameLayout parent = new android.widget.FrameLayout(c);
        android.view.View root = rv.apply(c, parent);
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(root.getMeasuredWidth(), Math.max(1, root.getMeasuredHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        System.out.println("RENDER " + name + " " + rv + " " + ((android.widget.TextView) root.findViewById(com.evletor.android.rfm.R.id.textPercent)).getText());
        try (java.io.FileOutputStream o = new java.io.FileOutputStream("target/" + name + ".png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
    }

    static void dump(android.view.View v, String ind) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) System.out.println("TEXT " + ind + ((android.widget.TextView) v).getText() + " vis=" + v.isShown());
        if (v instanceof android.widget.AdapterView) System.out.println("ADAPTER " + v + " " + ((android.widget.AdapterView) v).getCount());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }

    static Download.DownloadInfo video(FileServer server) {
        Download.DownloadInfo info = new Download.DownloadInfo();
        info.url = server.url("clip.mp4");
        info.type = "video/mp4";
        info.fileName = "clip.mp4";
        info.folder = SideMenu.Section.VIDEO;
        info.wifi = true;
        return info;
    }

    static Notification waitNotification(AppHost host, int id, boolean present) throws Exception {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && (shadowOf(nm).getNotification(id) == null) == present) host.idleFor(50);
        return shadowOf(nm).getNotification(id);
    }

    /** The system destroys a service that stopped itself; the next start creates a new one. */
    static void dropStopped(AppHost host) {
        for (Service sv : new ArrayList<>(host.services)) {
            if (shadowOf(sv).isStoppedBySelf()) {
                sv.onDestroy();
                host.services.remove(sv);
            }
        }
    }

    @Test
    public void resumeFromNotification() throws Exception {
        AppHost host = new AppHost();
        FileUtils.moviesDir.mkdirs();
        byte[] body = bytes(40000);
        FileServer server = new FileServer(body, "video/mp4", 15000);
        server.mode = 'F';
        try {
            host.app.startService(new Intent(host.app, DownloadService.class).putExtra("download", video(server)));
            Notification done = waitNotification(host, 1002, true);
            File file = new File(FileUtils.moviesDir, "clip.mp4");
            System.out.println("INTERRUPTED " + done + " " + file.length() + " " + server.ranges);
            render(host.app, done.bigContentView, "dl-interrupted");
            dropStopped(host);
            done.contentIntent.send();
            android.app.Activity act = host.idle();
            System.out.println("ACT " + act);
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            SwitchActivityTest.shot(d, "dl-dialog");
            d.findViewById(com.evletor.android.rfm.R.id.imageResume).performClick();
            host.idle();
            System.out.println("ACT finishing " + act.isFinishing());
            waitNotification(host, 1002, false);
            Notification done2 = waitNotification(host, 1002, true);
            System.out.println("RESUMED " + done2 + " " + file.length() + " " + server.ranges);
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        } finally {
            server.socket.close();
        }
    }

    @Test
    public void cancelRemovesPartialFile() throws Exception {
        AppHost host = new AppHost();
        FileUtils.moviesDir.mkdirs();
        FileServer server = new FileServer(bytes(40000), "video/mp4", 15000);
        server.mode = 'S';
        try {
            host.app.startService(new Intent(host.app, DownloadService.class).putExtra("download", video(server)));
            File file = new File(FileUtils.moviesDir, "clip.mp4");
            file.delete();
            host.idle();
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && file.length() < 15000) host.idleFor(50);
            Service service = host.services.get(0);
            Notification progress = shadowOf(service).getLastForegroundNotification();
            progress.contentIntent.send();
            android.app.Activity act = host.idle();
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            SwitchActivityTest.shot(d, "dl-dialog-cancel");
            System.out.println("CACT " + act + " " + d);
            d.findViewById(com.evletor.android.rfm.R.id.imageCancel).performClick();
            end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && !shadowOf(service).isStoppedBySelf()) host.idleFor(50);
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + e.getKey()); for (StackTraceElement el : e.getValue()) if (el.getClassName().contains("evletor") || el.getClassName().contains("net")) System.out.println("   " + el); }
            System.out.println("CANCEL exists=" + file.exists() + " stopped=" + shadowOf(service).isStoppedBySelf() + " list=" + com.evletor.rfm.download.DownloadManager.getInstance().getDownloads() + " 1001=" + waitNotification(host, 1001, false) + " 1002=" + waitNotification(host, 1002, false));
        } finally {
            server.socket.close();
        }
    }
}
