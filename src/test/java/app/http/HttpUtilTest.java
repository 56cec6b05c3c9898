/*
 * Exercises HttpUtil on in-memory Apache HttpCore requests and responses under Robolectric,
 * covering ranged file serving, a streamed zip download and multipart upload parsing. Each test
 * builds a 200 OK response, lets HttpUtil rewrite its status, headers and entity, then reads the
 * entity back as bytes. Files come from a TemporaryFolder, so each is removed after its test.
 */
package app.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every test starts from 200 OK, so a 206 or a 416 in the assertions can only come from
     * HttpUtil changing the status line.
     */
    private static HttpResponse response() {
        return new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
    }

    /**
     * TemporaryFolder.newFile fails on a name that is already used, so each test passes its own
     * file name.
     */
    private File file(String name, byte[] data) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void servesRequestedRangeAs206() throws Exception {
        byte[] data = new byte[100];
        // Each byte holds its own offset, so the served slice shows exactly which positions were
        // sent.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        BasicHttpRequest request = new BasicHttpRequest("GET", "/f");
        // Both ends of an HTTP byte range are inclusive, so 10-19 asks for 10 bytes; this matches
        // copyOfRange(data, 10, 20) below, whose end is exclusive.
        request.addHeader("Range", "bytes=10-19");
        HttpResponse response = response();
        HttpUtil.serveFileRanged(null, request, response, file("f.bin", data), "video/mp4", null, 0, null);
        assertEquals(206, response.getStatusLine().getStatusCode());
        // Content-Range gives first-last/total: here 10, 19 and the 100-byte length.
        assertEquals("bytes 10-19/100", response.getFirstHeader("Content-Range").getValue());
        assertArrayEquals(Arrays.copyOfRange(data, 10, 20), EntityUtils.toByteArray(response.getEntity()));
    }

    @Test
    public void rangePastTheEndIs416() throws Exception {
        BasicHttpRequest request = new BasicHttpRequest("GET", "/f");
        request.addHeader("Range", "bytes=500-");
        HttpResponse response = response();
        HttpUtil.serveFileRanged(null, request, response, file("g.bin", new byte[10]), "video/mp4", null, 0, null);
        assertEquals(416, response.getStatusLine().getStatusCode());
        assertEquals("bytes */10", response.getFirstHeader("Content-Range").getValue());
    }

    @Test
    public void streamsZipAttachment() throws Exception {
        final File a = file("a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        HttpResponse response = response();
        // The lambda writes the archive to the stream it is handed; the assertions below unzip the
        // entity to check that the single entry a.txt and its text came through.
        HttpUtil.serveStream(RuntimeEnvironment.getApplication(), null, new BasicHttpRequest("GET", "/"), response,
                null, "pack.zip", out -> ZipUtils.zipStream(Collections.singletonList(new ZipUtils.ZipItem("a.txt", a)), out, null));
        assertTrue(response.getFirstHeader("Content-Disposition").getValue().startsWith("attachment; filename=\"pack.zip\""));
        assertEquals("application/zip", response.getEntity().getContentType().getValue());
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity())));
        ZipEntry entry = zip.getNextEntry();
        assertEquals("a.txt", entry.getName());
        assertEquals("alpha", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void multipartUploadWritesOnlyTheFilePart() throws Exception {
        // The payload holds a partial delimiter that must pass through unchanged.
        String payload = "line1\r\n--XyZ12 not yet\r\n-";
        // The plain field p comes before the file part f. Only f's content may reach the output,
        // without the field value and without the CRLF that precedes the closing delimiter.
        String body = "--XyZ123\r\nContent-Disposition: form-data; name=\"p\"\r\n\r\nfield\r\n"
                + "--XyZ123\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + payload + "\r\n--XyZ123--\r\n";
        // ISO-8859-1 maps each char to one byte and back, so the final comparison is byte for
        // byte.
        ByteArrayEntity entity = new ByteArrayEntity(body.getBytes(StandardCharsets.ISO_8859_1));
        // parseMultipart must split on the boundary named here; each delimiter in the body is this
        // boundary with a leading --.
        entity.setContentType("multipart/form-data; boundary=XyZ123");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpUtil.parseMultipart(entity, out);
        assertEquals(payload, out.toString("ISO-8859-1"));
    }
}
