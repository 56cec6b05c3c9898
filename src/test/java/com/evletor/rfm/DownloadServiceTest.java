/*
 * Runs DownloadService against FileServer, an HTTP thread on the loopback address, and checks the
 * written file, the requests the server saw, the notifications with ids 1001 and 1002, and
 * DownloadActivity's cancel and resume. setUp builds a fresh AppHost and server and empties the
 * Movies folder. Downloads start through the application and reach the service through
 * AppHost.idle, which creates it or hands the intent to the running one. Tests wait with
 * idleUntil, which fails after 20 seconds, and tearDown closes the server socket, destroys
 * services and stops the launcher.
 */
package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.util.FileUtils;
import com.evletor.android.rfm.R;
import com.evletor.rfm.download.Download;
import com.evletor.rfm.download.DownloadManager;
import com.evletor.rfm.item.SideMenu;
import standin.MediaScannerConnectionStandIn;

/** The download queue: DownloadService, its notifications, and DownloadActivity's cancel and resume. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadServiceTest {

    /**
     * HTTP on the loopback address. It honours Range. The first {@code resets} answers stop at byte {@code cut}
     * with a connection reset, the first {@code shorts} answers stop there with a plain close, and a path with
     * "slow" sends the rest after {@code cut} in small, slow pieces. With {@code ranges} off it answers every
     * request with the whole body.
     */
    static class FileServer extends Thread {
        /**
         * Port 0 takes any free port; the socket listens on the loopback address only, with a
         * backlog of 8, and video builds its URLs from the chosen port.
         */
        final ServerSocket socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        /**
         * Filled in the constructor with (i * 31 + 7) cut to a byte (7, 38, 69, ...), so a byte
         * lost or written at the wrong place changes the file that tests compare with body.
         */
        final byte[] body = new byte[40000];
        /**
         * Truncated answers stop at byte 15000, so a resumed request reads "bytes=15000-".
         */
        final int cut = 15000;
        /**
         * Each answer uses up one reset if any are left, and otherwise one short; resets are
         * always used first.
         */
        int resets, shorts;
        boolean ranges = true;
        /**
         * Synchronized because the server thread adds to it while the test thread reads it.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

        FileServer() throws Exception {
            for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 + 7);
            // A daemon thread does not keep the JVM alive; starting in the constructor means the
            // server accepts as soon as it exists.
            setDaemon(true);
            start();
        }

        /**
         * Wi-Fi is allowed and the target is the VIDEO section, which writes into the Movies
         * folder; size is left unset.
         */
        Download.DownloadInfo video(String name) {
            Download.DownloadInfo info = new Download.DownloadInfo();
            info.url = "http://127.0.0.1:" + socket.getLocalPort() + "/" + name;
            info.type = "video/mp4";
            info.fileName = name;
            info.folder = SideMenu.Section.VIDEO;
            info.wifi = true;
            return info;
        }

        @Override
        public void run() {
            // Ends once tearDown closes the socket: accept throws, the catch swallows it, and the
            // loop test sees the closed socket.
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    // ISO-8859-1 maps every byte to one char, so header offsets count bytes.
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    String request = in.readLine();
                    int from = 0;
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        // For "Range: bytes=15000-", substring(7) gives "bytes=15000-", added to
                        // the request line, and substring(13, indexOf('-')) gives 15000. The
                        // offsets assume one space after the colon. With ranges off the header is
                        // ignored, from stays 0, and the whole body goes out.
                        if (ranges && line.toLowerCase().startsWith("range: bytes=")) {
                            request += " " + line.substring(7);
                            from = Integer.parseInt(line.substring(13, line.indexOf('-')));
                        }
                    }
                    requests.add(request);
                    OutputStream out = s.getOutputStream();
                    // From 15000 the header reads 206 with "bytes 15000-39999/40000" and
                    // Content-Length 25000; from 0 it is 200 with 40000. Content-Length always
                    // claims the full rest, even when the answer stops early, so the client sees a
                    // short body.
                    out.write(((from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (body.length - 1) + "/" + body.length
                            : "HTTP/1.1 200 OK") + "\r\nContent-Type: video/mp4\r\nContent-Length: " + (body.length - from)
                            + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                    boolean reset = resets > 0, stop = reset || shorts > 0, slow = request.contains("slow");
                    if (reset) resets--; else if (stop) shorts--;
                    // A stopped or slow answer ends its first write at max(from, cut): from 0 that
                    // is 15000, and a stopped answer to a resumed request from 15000 writes no
                    // body bytes.
                    int end = stop || slow ? Math.max(from, cut) : body.length;
                    out.write(body, from, end - from);
                    out.flush();
                    // The slow rest goes out 100 bytes every 50 ms: 25000 bytes take 250 pieces,
                    // about 12.5 seconds.
                    for (int at = end; slow && at < body.length; at += 100) {
                        Thread.sleep(50);
                        out.write(body, at, Math.min(100, body.length - at));
                        out.flush();
                    }
                    // With SO_LINGER at 0 the close at the end of the try sends a reset instead of
                    // a normal end; a short answer gets the normal close.
                    if (reset) {
                        Thread.sleep(300);
                        s.setSoLinger(true, 0);
                    }
                } catch (Exception e) {
                    // the client hung up, or the test is over
                }
            }
        }
    }

    private AppHost host;
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = new FileServer();
        // The phone's standard folders exist; the app writes into them.
        FileUtils.moviesDir.mkdirs();
        // Files from earlier tests are removed so length and existence checks see only this test's
        // output.
        for (File old : FileUtils.moviesDir.listFiles()) old.delete();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the socket ends the server's accept loop.
        server.socket.close();
        // The host's services are never destroyed otherwise, so each gets onDestroy here.
        for (Service service : host.services) service.onDestroy();
        AppHost.stopLauncher();
    }

    private void download(Download.DownloadInfo info) {
        // host.idle picks up the started service intent and builds DownloadService, or passes the
        // intent to the running one.
        host.app.startService(new Intent(host.app, DownloadService.class).putExtra("download", info));
        host.idle();
    }

    private Service service() {
        // Null until the first start has been run by host.idle.
        for (Service service : host.services) if (service instanceof DownloadService) return service;
        return null;
    }

    private Notification notification(int id) {
        // Null when no notification with that id is posted or it has been cancelled.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Calls host.idleFor(20) until the condition holds or 20 seconds pass, then asserts once
        // more so a timeout fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) host.idleFor(20);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The system destroys a service that stopped itself, so the next start creates a new one. */
    private void dropStopped() {
        // Matches what AppHost.startService does on its next start, so a later start from a
        // notification builds a new service.
        Service service = service();
        if (service != null && shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
            host.services.remove(service);
        }
    }

    /**
     * Inflates the views at 720 wide and at most 1280 high, saves a PNG into target, and returns
     * percent and count joined by a space, for example "100% 1/1".
     */
    private static String render(Context context, RemoteViews views, String name) throws Exception {
        View root = views.apply(context, new FrameLayout(context));
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return ((TextView) root.findViewById(R.id.textPercent)).getText() + " " + ((TextView) root.findViewById(R.id.textCount)).getText();
    }

    @Test
    public void downloadsIntoItsFolderResumesAfterResetAndShowsInRecent() throws Exception {
        host.launch(IntroActivity.class, null);
        MainActivity main = host.waitFor(MainActivity.class, 60000);
        // One reset: the first answer breaks off at 15000, and the retry must ask for
        // "bytes=15000-", the second recorded request.
        server.resets = 1;
        download(server.video("clip.mp4"));
        idleUntil(() -> service() != null && shadowOf(service()).getLastForegroundNotification() != null);
        Notification progress = shadowOf(service()).getLastForegroundNotification();
        // "0/1" means no item of the one queued has finished while the download runs.
        assertTrue(render(host.app, progress.contentView, "download-progress").endsWith("% 0/1"));
        assertTrue(render(host.app, progress.bigContentView, "download-progress-big").endsWith("% 0/1"));

        // Notification 1002 appears when the queue ends; at that point it shows "100% 1/1".
        idleUntil(() -> notification(1002) != null);
        assertEquals("100% 1/1", render(host.app, notification(1002).bigContentView, "download-done"));
        assertEquals("GET /clip.mp4 HTTP/1.1 bytes=15000-", server.requests.get(1));
        assertArrayEquals(server.body, Files.readAllBytes(new File(FileUtils.moviesDir, "clip.mp4").toPath()));
        assertTrue(shadowOf(service()).isStoppedBySelf());

        ((ListView) main.findViewById(R.id.list)).performItemClick(null, SideMenu.Section.RECENT.ordinal(), 0);
        host.idleFor(500);
        AppHost.screenshot(main, "download-recent");
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "clip", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).isShown());
    }

    @Test
    public void retryFromAServerWithoutRangesWritesTheFileAnew() throws Exception {
        // Without ranges the retry gets the whole body with 200, so two requests in all still give
        // a file equal to body.
        server.resets = 1;
        server.ranges = false;
        download(server.video("clip.mp4"));
        idleUntil(() -> notification(1002) != null);
        assertEquals(2, server.requests.size());
        assertArrayEquals(server.body, Files.readAllBytes(new File(FileUtils.moviesDir, "clip.mp4").toPath()));
    }

    @Test
    public void interruptedDownloadResumesFromNotification() throws Exception {
        // One short answer: the download ends with the file at 15000 bytes, and notification 1002
        // offers to resume it.
        server.shorts = 1;
        download(server.video("clip.mp4"));
        idleUntil(() -> notification(1002) != null);
        File file = new File(FileUtils.moviesDir, "clip.mp4");
        assertEquals(15000, file.length());

        // The stopped service is dropped first so the resume starts a new one.
        dropStopped();
        notification(1002).contentIntent.send();
        Activity activity = host.idle();
        assertTrue(activity instanceof DownloadActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SwitchActivityTest.shot(dialog, "download-dialog");
        dialog.findViewById(R.id.imageResume).performClick();
        host.idle();
        assertTrue(activity.isFinishing());
        idleUntil(() -> file.length() == 40000 && notification(1002) != null);
        assertEquals("GET /clip.mp4 HTTP/1.1 bytes=15000-", server.requests.get(1));
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelRemovesPartialFileAndEndsTheQueue() throws Exception {
        // "slow" in the path sends 15000 bytes at once and the rest slowly, leaving time to cancel
        // mid-download.
        download(server.video("slow.mp4"));
        File slow = new File(FileUtils.moviesDir, "slow.mp4");
        idleUntil(() -> slow.length() >= 15000);

        shadowOf(service()).getLastForegroundNotification().contentIntent.send();
        host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.imageCancel).performClick();
        // Cancelling must empty the queue, stop the service, delete the partial file and remove
        // both notifications.
        idleUntil(() -> DownloadManager.getInstance().getDownloads().isEmpty() && shadowOf(service()).isStoppedBySelf());
        host.idle();
        assertFalse(slow.exists());
        assertNull(notification(1001));
        assertNull(notification(1002));
    }

    @Test
    public void itemsThatCannotLoadEndTheQueue() throws Exception {
        // Wi-Fi is on and this item may use mobile data only: it is passed over without a request.
        Download.DownloadInfo mobileOnly = server.video("mobile.mp4");
        mobileOnly.wifi = false;
        mobileOnly.size = 40000; // as SwitchDialog's header fetch leaves it
        download(mobileOnly);
        // This one fails every time: it is tried four times, then given up.
        server.resets = 10;
        download(server.video("broken.mp4"));
        idleUntil(() -> notification(1002) != null);
        assertEquals(4, server.requests.size());
        assertFalse(server.requests.toString().contains("mobile"));
        // Both items count as completed, and neither counts as fully downloaded.
        assertEquals(2, DownloadManager.getInstance().getCompletedCount());
        assertEquals(0, DownloadManager.getInstance().getFullyDownloadedCount());
    }
}
