/*
 * Turns server-side data into HTTP responses for Apache HttpCore handlers: plain strings, whole or
 * byte-ranged files, packaged resources, bitmaps and streamed downloads, and in the other
 * direction pulls one file out of a multipart upload. The serve methods fill in the status,
 * headers and entity of the response they are handed; those taking an etag or lastModified first
 * pass through isNotModified, which sets those headers and may end the call with 304. Ranged
 * answers use the private FileRangeEntity. parseMultipart drives readLine and copyUntil in turn
 * over a single stream. UserAgentInfo classifies the User-Agent header on its own.
 */
package app.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.image.loader.BitmapUtils;
import app.logging.RemoteLogger;
import app.util.FileUtils;

import com.evletor.media.MimeTypes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

/**
 * Builds the responses of the web server: strings, files (with byte ranges), raw resources,
 * bitmaps, streamed attachments, and reads multipart uploads. Nothing here declares a checked
 * exception; a missing file gives 404.
 */
public class HttpUtil {
    private static final String logTag = "HttpUtil";

    /**
     * Writes the body of a streamed response; called while the response is sent.
     */
    public interface ContentWriter {
        /**
         * Declared without a throws clause, so an implementation cannot throw an IOException from
         * out as a checked exception; serveStream's producer flushes out after this returns.
         */
        void writeTo(OutputStream out);
    }

    /**
     * When charset is null the body is encoded as UTF-8 but no charset parameter is added, so the
     * client applies its own default for mimeType; an unknown charset name makes Charset.forName
     * throw an unchecked exception.
     */
    public static void serveString(HttpContext httpContext, HttpResponse response, String body, String mimeType, String charset) {
        StringEntity entity = new StringEntity(body, charset != null ? Charset.forName(charset) : StandardCharsets.UTF_8);
        entity.setContentType(charset != null ? mimeType + "; charset=" + charset : mimeType);
        response.setStatusCode(HttpStatus.SC_OK);
        response.setEntity(entity);
    }

    /**
     * The type comes from the media index or the file name, with charset for text types.
     */
    public static void serveFile(Context context, HttpContext httpContext, HttpRequest request, HttpResponse response, File file, String charset) {
        if (file == null || !file.isFile()) {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }
        // The entity starts untyped so that setContentType can skip an empty result from MimeTypes
        // rather than send an empty header.
        FileEntity entity = new FileEntity(file, (ContentType) null);
        setContentType(entity, MimeTypes.getMimeTypeWithCharset(context, file, charset));
        response.setStatusCode(HttpStatus.SC_OK);
        response.setEntity(entity);
    }

    /**
     * Serves the file whole (200) or, for a "Range: bytes=" request, the first range asked for
     * (206 with Content-Range); a range outside the file gives 416. etag, lastModified (0: none)
     * and attachmentName (null: inline) are optional.
     */
    public static void serveFileRanged(HttpContext httpContext, HttpRequest request, HttpResponse response, File file, String contentType, String etag, long lastModified, String attachmentName) {
        if (file == null || !file.isFile()) {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }
        // Sent for every existing file, including 304 and 416 answers, so the client learns that
        // ranges are accepted.
        response.setHeader("Accept-Ranges", "bytes");
        if (attachmentName != null) {
            response.setHeader("Content-Disposition", contentDisposition(attachmentName));
        }
        // Validators are checked before Range, so a matching If-None-Match gives 304 even to a
        // range request.
        if (isNotModified(request, response, etag, lastModified)) {
            return;
        }

        final long length = file.length();
        final Header range = request.getFirstHeader("Range");
        // Only the bytes unit is understood; another unit, or no Range header at all, falls
        // through to the whole-file 200 below.
        if (range != null && range.getValue().trim().startsWith("bytes=")) {
            String spec = range.getValue().trim().substring(6);
            // Only the first range of a list is served, e.g. "bytes=0-99,200-299" gives 0-99, so
            // no multipart/byteranges body is ever built.
            int comma = spec.indexOf(',');
            if (comma >= 0) {
                spec = spec.substring(0, comma);
            }
            long start;
            long end;
            try {
                // A spec with no dash makes indexOf return -1, so substring throws and the catch
                // below turns the request into 416.
                int dash = spec.indexOf('-');
                String first = spec.substring(0, dash).trim();
                String last = spec.substring(dash + 1).trim();
                // For a 1000-byte file "bytes=-100" gives 900-999, "bytes=-5000" is clamped to
                // 0-999, and "bytes=-0" gives start 1000 past end 999, hence 416.
                if (first.isEmpty()) {
                    // "-n": the last n bytes.
                    start = Math.max(0, length - Long.parseLong(last));
                    end = length - 1;
                } else {
                    // An end past the file is clamped to the last byte: on 1000 bytes both
                    // "bytes=900-5000" and "bytes=900-" give 900-999. A start at or past the
                    // length leaves start > end, and on an empty file every range ends in 416.
                    start = Long.parseLong(first);
                    end = last.isEmpty() ? length - 1 : Math.min(Long.parseLong(last), length - 1);
                }
            } catch (RuntimeException e) {
                // A non-numeric bound or a missing dash lands here; -1 marks the range as
                // unusable.
                start = -1;
                end = -1;
            }
            if (start < 0 || start > end) {
                response.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                response.setHeader("Content-Range", "bytes */" + length);
                return;
            }
            // The end is inclusive, so 900-999 is 100 bytes.
            FileRangeEntity entity = new FileRangeEntity(file, start, end - start + 1);
            setContentType(entity, contentType);
            response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
            response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            response.setEntity(entity);
            return;
        }

        FileEntity entity = new FileEntity(file, (ContentType) null);
        setContentType(entity, contentType);
        response.setStatusCode(HttpStatus.SC_OK);
        response.setEntity(entity);
    }

    /**
     * Serves the app resource resName of type resType, e.g. "raw".
     *
     * @return false when there is no such resource or it can't be read
     */
    public static boolean serveResource(Context context, HttpContext httpContext, HttpRequest request, HttpResponse response, String resType, String resName, String mimeType, String etag, long lastModified) {
        // getIdentifier gives 0 for an unknown name; false is then returned with the response
        // untouched so the caller can answer another way.
        final int resId = context.getResources().getIdentifier(resName, resType, context.getPackageName());
        if (resId == 0) {
            return false;
        }
        // A 304 counts as served, so true is returned without opening the resource.
        if (isNotModified(request, response, etag, lastModified)) {
            return true;
        }
        try {
            // The whole resource is buffered in memory so the entity has a known length; a large
            // resource takes its full size in heap.
            InputStream in = context.getResources().openRawResource(resId);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                FileUtils.copyStream(in, bytes);
            } finally {
                in.close();
            }
            ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
            setContentType(entity, mimeType);
            response.setStatusCode(HttpStatus.SC_OK);
            response.setEntity(entity);
            return true;
        } catch (Exception e) {
            // Any failure is logged and reported as false, but ETag or Last-Modified headers set
            // by isNotModified may already be on the response.
            RemoteLogger.warn(logTag, e);
            return false;
        }
    }

    /**
     * Compressed as JPEG for an image/jpeg type, else as PNG.
     */
    public static void serveBitmap(HttpContext httpContext, HttpRequest request, HttpResponse response, Bitmap bitmap, String mimeType, String etag, long lastModified) {
        if (isNotModified(request, response, etag, lastModified)) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only the two jpeg spellings select JPEG at quality 90; any other type, null included, is
        // encoded as lossless PNG while the header keeps mimeType as given.
        if ("image/jpeg".equals(mimeType) || "image/jpg".equals(mimeType)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        } else {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        }
        ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
        setContentType(entity, mimeType);
        response.setStatusCode(HttpStatus.SC_OK);
        response.setEntity(entity);
    }

    /**
     * The drawable (e.g. an adaptive app icon) is drawn into a bitmap first.
     */
    public static void serveDrawable(HttpContext httpContext, HttpRequest request, HttpResponse response, Drawable drawable, String mimeType, String etag, long lastModified) {
        // A drawable that yields no bitmap gives 404 before any cache headers are set.
        Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
        if (bitmap == null) {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }
        serveBitmap(httpContext, request, response, bitmap, mimeType, etag, lastModified);
    }

    /**
     * Sends an attachment named downloadName: the file when given (404 when it is missing), else
     * what the writer writes, chunked while the response is sent.
     */
    public static void serveStream(Context context, HttpContext httpContext, HttpRequest request, HttpResponse response, File file, String downloadName, final ContentWriter writer) {
        // The file takes precedence over the writer when both are given.
        AbstractHttpEntity entity;
        String mimeType;
        if (file != null) {
            if (!file.isFile()) {
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            }
            entity = new FileEntity(file, (ContentType) null);
            // The type here comes from the file itself, not from downloadName.
            mimeType = MimeTypes.getMimeTypeOfFile(context, file);
        } else if (writer != null) {
            // The producer runs when HttpCore writes the entity, after this method has returned,
            // so writer must still be usable then.
            entity = new EntityTemplate(new ContentProducer() {
                @Override
                public void writeTo(OutputStream out) throws IOException {
                    writer.writeTo(out);
                    out.flush();
                }
            });
            // Chunked because the writer's output length is not known in advance.
            entity.setChunked(true);
            mimeType = MimeTypes.guessMimeType(downloadName);
        } else {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }
        // An empty type from MimeTypes becomes application/octet-stream.
        setContentType(entity, mimeType.isEmpty() ? "application/octet-stream" : mimeType);
        // Used in both branches; contentDisposition calls replace on the name, so downloadName
        // must not be null.
        response.setHeader("Content-Disposition", contentDisposition(downloadName));
        response.setStatusCode(HttpStatus.SC_OK);
        response.setEntity(entity);
    }

    /**
     * Copies the first file part of a multipart/form-data body into out and closes out. A body
     * that can't be read is thrown on as it is.
     */
    @SneakyThrows(IOException.class)
    public static void parseMultipart(HttpEntity entity, OutputStream out) {
        // The outer try closes out on every path, including the early throws for a missing
        // boundary or delimiter.
        try {
            String boundary = null;
            Header type = entity != null ? entity.getContentType() : null;
            if (type != null) {
                // If several elements carry a boundary parameter, the last one wins.
                for (HeaderElement element : type.getElements()) {
                    NameValuePair param = element.getParameterByName("boundary");
                    if (param != null) {
                        boundary = param.getValue();
                    }
                }
            }
            if (boundary == null) {
                throw new IOException("no multipart boundary");
            }
            InputStream in = new BufferedInputStream(entity.getContent());
            try {
                // The first delimiter has no CRLF before it, so one is fed in front of the body.
                InputStream body = new SequenceInputStream(
                        new ByteArrayInputStream("\r\n".getBytes(StandardCharsets.ISO_8859_1)), in);
                // With the fed-in CRLF every delimiter, the first included, has the same bytes:
                // boundary "xyz" gives CR LF - - x y z; one byte per character in ISO-8859-1.
                byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
                // The preamble before the first delimiter is read and discarded through the null
                // target.
                if (!copyUntil(body, delimiter, null)) {
                    throw new IOException("no multipart delimiter");
                }
                boolean written = false;
                while (true) {
                    // After a delimiter the rest of its line is read: empty for a part boundary,
                    // starting with "--" for the closing one; an end of stream here also stops the
                    // loop.
                    String rest = readLine(body);
                    if (rest == null || rest.startsWith("--")) {
                        // Closing delimiter.
                        break;
                    }
                    boolean isFile = false;
                    String line;
                    // Header lines run up to the first empty line; if the stream ends instead,
                    // copyUntil below fails and the method throws.
                    while ((line = readLine(body)) != null && !line.isEmpty()) {
                        String lower = line.toLowerCase(Locale.ENGLISH);
                        // A part counts as a file when its Content-Disposition names a filename;
                        // lowercasing makes the header name and parameter case-insensitive.
                        if (lower.startsWith("content-disposition:") && lower.contains("filename=")) {
                            isFile = true;
                        }
                    }
                    OutputStream target = null;
                    // Only the first file part is written; later file parts and all field parts go
                    // to a null target, skipped but still scanned for the next delimiter.
                    if (isFile && !written) {
                        // out is closed directly in the outer finally, which does not flush this
                        // wrapper, so the flush below must run or buffered bytes are lost.
                        target = new BufferedOutputStream(out, 64 * 1024);
                        written = true;
                    }
                    // The CRLF before each delimiter belongs to the delimiter, so it never reaches
                    // the file.
                    boolean found = copyUntil(body, delimiter, target);
                    if (target != null) {
                        target.flush();
                    }
                    if (!found) {
                        // Whatever was copied before the cut has already been flushed to out.
                        throw new IOException("multipart body ends early");
                    }
                }
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }

    /**
     * Copies in to out (null: skip) up to the delimiter, which is consumed.
     *
     * @return false when the stream ended first
     */
    private static boolean copyUntil(InputStream in, byte[] delimiter, OutputStream out) throws IOException {
        // Knuth-Morris-Pratt, so that no byte is read twice.
        int[] fail = new int[delimiter.length];
        // Builds the failure table: fail[i] is the length of the longest proper prefix of
        // delimiter that is also a suffix of delimiter[0..i]. For "aab" it is {0,1,0}.
        for (int i = 1, k = 0; i < delimiter.length; i++) {
            while (k > 0 && delimiter[i] != delimiter[k]) {
                k = fail[k - 1];
            }
            if (delimiter[i] == delimiter[k]) {
                k++;
            }
            fail[i] = k;
        }
        // Count of delimiter bytes matched so far; they are held back, not yet written.
        int matched = 0;
        int b;
        while ((b = in.read()) >= 0) {
            // On a mismatch, the held bytes that can no longer start a match are released, oldest
            // first. With "aab" and input "aaa", the third a fails against b: one "a" is written,
            // matched falls to 1, then the a brings it back to 2. The (byte) casts compare
            // unsigned reads with the signed array bytes.
            while (matched > 0 && (byte) b != delimiter[matched]) {
                int next = fail[matched - 1];
                if (out != null) {
                    out.write(delimiter, 0, matched - next);
                }
                matched = next;
            }
            if ((byte) b == delimiter[matched]) {
                if (++matched == delimiter.length) {
                    return true;
                }
            } else if (out != null) {
                out.write(b);
            }
        }
        // At end of stream the partly matched tail is real data, so it is written before reporting
        // failure.
        if (out != null) {
            out.write(delimiter, 0, matched);
        }
        return false;
    }

    /**
     * @return the line without its CRLF, or null at the end of the stream
     */
    private static String readLine(InputStream in) throws IOException {
        // Reads one byte at a time so that no bytes past the line leave the stream that copyUntil
        // continues on.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                // Only a CR right before the LF is dropped; a bare LF also ends a line.
                int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, n, StandardCharsets.UTF_8);
            }
            line.write(b);
        }
        // A final line without LF is returned as is, CR included; nothing left means end of
        // stream.
        return line.size() > 0 ? line.toString("UTF-8") : null;
    }

    /**
     * A null or empty type is skipped, leaving whatever type the entity already had.
     */
    private static void setContentType(AbstractHttpEntity entity, String contentType) {
        if (contentType != null && !contentType.isEmpty()) {
            entity.setContentType(contentType);
        }
    }

    /**
     * Gives both a plain filename, with double quotes removed, and an RFC 5987 filename* with the
     * UTF-8 percent-encoded name. URLEncoder turns spaces into "+", which would be read literally
     * there, so they become %20. E.g. my "a".txt gives filename="my a.txt" and
     * filename*=UTF-8''my%20%22a%22.txt.
     */
    private static String contentDisposition(String name) {
        String encoded;
        try {
            encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            encoded = name;
        }
        return "attachment; filename=\"" + name.replace("\"", "") + "\"; filename*=UTF-8''" + encoded;
    }

    /**
     * Sets ETag and Last-Modified when given; answers 304 when the client's If-None-Match holds
     * the same tag.
     */
    private static boolean isNotModified(HttpRequest request, HttpResponse response, String etag, long lastModified) {
        // Zero or less means no Last-Modified; If-Modified-Since is never consulted, only the ETag
        // can give 304.
        if (lastModified > 0) {
            response.setHeader("Last-Modified", DateUtils.formatDate(new Date(lastModified)));
        }
        if (etag == null) {
            return false;
        }
        // The tag is sent quoted. A match is the quoted tag anywhere in the header, or the bare
        // tag as the whole header: etag abc matches W/"x", "abc" and also abc, while "*" is not
        // treated specially.
        final String quoted = "\"" + etag + "\"";
        response.setHeader("ETag", quoted);
        final Header match = request.getFirstHeader("If-None-Match");
        if (match != null && (match.getValue().contains(quoted) || match.getValue().trim().equals(etag))) {
            response.setStatusCode(HttpStatus.SC_NOT_MODIFIED);
            return true;
        }
        return false;
    }

    /**
     * One byte range of a file.
     */
    private static class FileRangeEntity extends AbstractHttpEntity {
        private final File file;
        /**
         * First byte served and byte count; serveFileRanged keeps both inside the file.
         */
        private final long offset;
        private final long length;

        FileRangeEntity(File file, long offset, long length) {
            this.file = file;
            this.offset = offset;
            this.length = length;
        }

        /**
         * Repeatable because getContent and writeTo each open the file afresh.
         */
        @Override
        public boolean isRepeatable() {
            return true;
        }

        @Override
        public long getContentLength() {
            return length;
        }

        @Override
        public InputStream getContent() throws IOException {
            InputStream in = new FileInputStream(file);
            long skipped = 0;
            while (skipped < offset) {
                // skip may skip fewer bytes than asked, so it is repeated until offset is reached
                // or a call makes no progress.
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            // Ends after length bytes.
            return new FilterInputStream(in) {
                private long left = length;

                @Override
                public int read() throws IOException {
                    // left caps the stream at length bytes, e.g. 100 for the range 900-999, even
                    // though the file continues.
                    if (left <= 0) {
                        return -1;
                    }
                    int b = super.read();
                    if (b >= 0) {
                        left--;
                    }
                    return b;
                }

                @Override
                public int read(byte[] buffer, int off, int len) throws IOException {
                    if (left <= 0) {
                        return -1;
                    }
                    // len is clamped to left so a large buffer never reads past the range; the
                    // cast holds because the minimum never exceeds len.
                    int n = super.read(buffer, off, (int) Math.min(len, left));
                    if (n > 0) {
                        left -= n;
                    }
                    return n;
                }
            };
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                // copyStreamRange takes the last index relative to the offset, inclusive.
                FileUtils.copyStreamRange(in, out, offset, length - 1);
            } finally {
                in.close();
            }
        }

        @Override
        public boolean isStreaming() {
            // Not streaming, since the content comes from a file that can be reopened rather than
            // a one-shot stream.
            return false;
        }
    }

    /**
     * Operating system, browser and form factor read from the User-Agent header.
     */
    public static class UserAgentInfo {
        public final String os;
        public final String browser;
        public final boolean mobile;

        UserAgentInfo(String os, String browser, boolean mobile) {
            this.os = os;
            this.browser = browser;
            this.mobile = mobile;
        }

        /**
         * Order matters because user agents carry each other's tokens: Chrome's string also
         * contains Safari, Edge's and Opera's also contain Chrome, and Android's contains Linux,
         * so the more specific tests come first. A missing header counts as empty, giving Unknown
         * for both fields.
         */
        public static UserAgentInfo forRequest(HttpRequest request) {
            final Header header = request.getFirstHeader("User-Agent");
            final String ua = header != null ? header.getValue() : "";

            String os;
            if (ua.contains("Windows")) {
                os = "Windows";
            } else if (ua.contains("Android")) {
                os = "Android";
            } else if (ua.contains("iPhone") || ua.contains("iPad") || ua.contains("iPod")) {
                os = "iOS";
            } else if (ua.contains("CrOS")) {
                os = "Chrome OS";
            } else if (ua.contains("Mac OS X") || ua.contains("Macintosh")) {
                os = "Mac OS";
            } else if (ua.contains("Linux")) {
                os = "Linux";
            } else {
                os = "Unknown";
            }

            String browser;
            if (ua.contains("Edg/") || ua.contains("Edge/")) {
                browser = "Edge";
            } else if (ua.contains("OPR/") || ua.contains("Opera")) {
                browser = "Opera";
            } else if (ua.contains("SamsungBrowser/")) {
                browser = "Samsung Internet";
            } else if (ua.contains("Chrome/") || ua.contains("CriOS/")) {
                browser = "Chrome";
            } else if (ua.contains("Firefox/") || ua.contains("FxiOS/")) {
                browser = "Firefox";
            } else if (ua.contains("Safari/")) {
                browser = "Safari";
            } else if (ua.contains("MSIE") || ua.contains("Trident/")) {
                browser = "Internet Explorer";
            } else if (!ua.isEmpty()) {
                // e.g. "curl/8.5.0" gives "curl".
                browser = ua.split("[/ ]")[0];
            } else {
                browser = "Unknown";
            }

            // Tested independently of os, so every Android device and iPad counts as mobile,
            // tablets included.
            final boolean mobile = ua.contains("Mobi") || ua.contains("Android") || ua.contains("iPhone") || ua.contains("iPad");
            return new UserAgentInfo(os, browser, mobile);
        }
    }
}
