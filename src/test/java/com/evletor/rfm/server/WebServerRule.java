package com.evletor.rfm.server;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import app.logging.RemoteLogger;
import app.util.CryptoUtils;
import com.evletor.rfm.AppHost;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainController;
import com.evletor.rfm.ServerService;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.PreferenceStore;

/**
 * The web server as the app's Connect button starts it (ServerService, setup, LocalHost.open), with a password set
 * as the Lock dialog sets it and a folder of small files on the phone's storage, which the phone's media scanner has
 * indexed. Calls go to it over a loopback socket as a browser sends them. Needs GraphicsMode NATIVE (thumbnails).
 */
public class WebServerRule extends ExternalResource {
    public AppHost host;
    public LocalHost server;
    public File folder;
    public String token;
    public int status;
    public String body;
    public HttpURLConnection last;
    private String base;

    @Override
    protected void before() throws Throwable {
        RemoteLogger.setListener((level, tag, message, error) -> {
            if (error != null) error.printStackTrace(System.out);
        });
        // LocalBroadcastManager keeps the first test's application and receivers; this test's app gets its own.
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        host = new AppHost();
        File source = new File(host.app.getCacheDir(), "web" + System.nanoTime());
        write(new File(source, "a.txt"), "hello\n");
        write(new File(source, "b.txt"), "second\n");
        write(new File(source, "sub/c.txt"), "inner\n");
        write(new File(source, "song.mp3"), "0123456789abcdefghij");
        write(new File(source, "pic.png"), png());
        folder = host.copyIn(source);
        PreferenceStore.getInstance().setPasswordHash(host.app, CryptoUtils.md5Iterated("secret", 1000));
        toggle();
    }

    /** Taps Connect: starts the server, or stops it when it runs; waits for the change. */
    public void toggle() throws Exception {
        server = MainController.getInstance().getNotifier();
        boolean open = server.isOpen();
        host.app.startService(new Intent(host.app, ServerService.class).setAction("com.evletor.android.rfm.CONNECT_EVENT")
                .putExtra(IntentActions.WidgetToggleAction.getExtraName(), IntentActions.WidgetToggleAction.TOGGLE_LOCALHOST));
        waitOpen(!open);
    }

    public void waitOpen(boolean open) throws Exception {
        for (int i = 0; i < 500 && server.isOpen() != open; i++) {
            host.idle();
            Thread.sleep(20);
        }
        if (open) base = "http://127.0.0.1:" + server.getPortText(host.app) + "/";
    }

    public static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Override
    protected void after() {
        if (server.isOpen()) server.close(host.app, "test");
        RemoteLogger.setListener(null);
        // Singletons outlive the test: the service ends, so its receivers leave LocalBroadcastManager.
        for (android.app.Service service : host.services) service.onDestroy();
        // The app's worker thread outlives the test: drop what this test's app left on it (delayed idle checks).
        Handler worker = AppLauncher.getInstance().getHandler(0);
        worker.removeCallbacksAndMessages(null);
        CountDownLatch done = new CountDownLatch(1);
        worker.post(done::countDown);
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void write(File file, Object content) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes("UTF-8"));
        }
    }

    /** GET (body null) or form POST of the query; the answer lands in status, body and last. */
    public String send(String path, String query, String form, String... headers) throws Exception {
        last = (HttpURLConnection) new URL(base.replaceAll("/$", "") + path + (query == null ? "" : "?" + query)).openConnection();
        for (int i = 0; i < headers.length; i += 2) last.setRequestProperty(headers[i], headers[i + 1]);
        if (form != null) {
            last.setDoOutput(true);
            last.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            last.getOutputStream().write(form.getBytes("UTF-8"));
        }
        status = last.getResponseCode();
        InputStream in = status < 400 ? last.getInputStream() : last.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        body = out.toString("ISO-8859-1");
        return body;
    }

    public static String form(String... pairs) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    /** The login page's hash of the password, then the main page's token (null on failure). */
    public String login(String password) throws Exception {
        Matcher m = Pattern.compile("LGN.data='([^']*)'").matcher(send("/", null, null));
        JSONObject info = new JSONObject(CryptoUtils.decodeBase64(m.find() ? m.group(1) : ""));
        String salt = info.getString("salt");
        String hash = salt + CryptoUtils.md5IteratedBase64(salt + CryptoUtils.md5Iterated(password, 1000), info.getInt("iter"));
        m = Pattern.compile("this.timestamp=\"([^\"]*)\"").matcher(send("/", null, form("login", hash)));
        return m.find() ? m.group(1) : null;
    }

    /** A call with selector q, logged in as the owner; the decoded JSON answer. */
    public JSONObject call(String q, String... pairs) throws Exception {
        if (token == null) token = login("secret");
        String[] all = new String[pairs.length + 4];
        all[0] = "q"; all[1] = q; all[2] = "t"; all[3] = token;
        System.arraycopy(pairs, 0, all, 4, pairs.length);
        send("/", null, form(all));
        return body.isEmpty() || status != 200 ? new JSONObject() : new JSONObject(body.startsWith("{") ? body : CryptoUtils.decodeBase64(body));
    }

    /** The main page's upload: one multipart file part posted to q=u with the target path. */
    public int upload(String target, byte[] content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + new File(target).getName()
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        out.write(content);
        out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
        last = (HttpURLConnection) new URL(base + "?" + form("q", "u", "p", target, "t", token)).openConnection();
        last.setDoOutput(true);
        last.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        last.getOutputStream().write(out.toByteArray());
        return status = last.getResponseCode();
    }

    /** The selection the main page sends: names in the folder at path. */
    public static String selection(String path, String... names) throws Exception {
        org.json.JSONArray list = new org.json.JSONArray();
        for (String name : names) list.put(new JSONObject().put("name", name).put("select", true));
        return new JSONObject().put("file", new JSONObject().put("menu", 1).put("path", path).put("size", names.length).put("list", list)).toString();
    }
}
