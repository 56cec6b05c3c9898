package com.evletor.rfm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.MediaScannerConnectionStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RequestHandlerTest {
    @Rule
    public WebServerRule web = new WebServerRule();

    @Test
    public void debug() throws Exception {
        String dir = web.folder.getPath() + "/";
        JSONObject j = web.call("l", "p", dir, "o", "_na");
        String boundary = "XyZ";
        String part = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"pic2.png\"\r\nContent-Type: image/png\r\n\r\n";
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        b.write(part.getBytes()); b.write(java.nio.file.Files.readAllBytes(new java.io.File("/tmp/web/files/pic.png").toPath())); b.write("\r\n--XyZ--\r\n".getBytes());
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + web.server.getPortText(web.host.app) + "/?" + WebServerRule.form("q", "u", "p", dir + "pic2.png", "t", web.token)).openConnection();
        c.setDoOutput(true); c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ"); c.getOutputStream().write(b.toByteArray());
        System.out.println("DBG upload " + c.getResponseCode());
        j = web.call("l", "p", dir, "o", "_na");
        System.out.println("DBG " + web.status + " " + j.getJSONObject("file").getJSONArray("list"));
        j = web.call("l", "p", ".", "o", "_na");
        System.out.println("DBG " + web.status + " " + j.toString().substring(0, Math.min(3000, j.toString().length())));
        j = web.call("l", "p", "Image/", "o", "_na");
        System.out.println("DBG " + web.status + " " + j.toString().substring(0, Math.min(3000, j.toString().length())));
    }
}
