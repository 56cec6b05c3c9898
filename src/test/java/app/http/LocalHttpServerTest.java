/*
 * Starts a LocalHttpServer under Robolectric, sends one raw HTTP/1.1 request over a loopback
 * socket, and checks both the reply and the connection callbacks. The server calls back from its
 * own threads, so the listening port and the connection outcome come back through latches and
 * atomic counters. The server is stopped in finally, so a failed assertion does not leave it
 * running.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalHttpServerTest {
    @Test
    public void answersThroughRegisteredHandlerAndReportsOneEnd() throws Exception {
        // onListening releases this latch; the test must not connect before the port is known.
        final CountDownLatch listening = new CountDownLatch(1);
        // Either onConnectionEnded or onConnectionFailed releases this latch, so a failure also
        // ends the wait; the counters then tell which one happened.
        final CountDownLatch closed = new CountDownLatch(1);
        final AtomicInteger port = new AtomicInteger();
        final AtomicInteger ended = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger();
        LocalHttpServer server = new LocalHttpServer(RuntimeEnvironment.getApplication(), true, 0, 0, 5000,
                new LocalHttpServer.ServerCallback() {
                    public void onOpenError(Exception e) { }
                    public void onListening(String ip, int localPort) { port.set(localPort); listening.countDown(); }
                    public void onConnectionAccepted(HttpContext c, HttpServerConnection s, Socket k, InetAddress a, int p) { }
                    public void onConnectionFailed(HttpContext c, HttpServerConnection s, Socket k, InetAddress a, int p, Exception e) { failed.incrementAndGet(); closed.countDown(); }
                    public void onServeError(Exception error) { }
                    public void onConnectionEnded(HttpContext c, HttpServerConnection s, Socket k, InetAddress a, int p) { ended.incrementAndGet(); closed.countDown(); }
                });
        // The handler answers every request with text that echoes its URI, so the reply proves the
        // request reached this handler.
        server.addHandler(null, (request, response, context) -> HttpUtil.serveString(context, response,
                "hello " + request.getRequestLine().getUri(), "text/plain", "UTF-8"));
        server.start();
        try {
            assertTrue(listening.await(10, TimeUnit.SECONDS));
            String reply;
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port.get())) {
                // Connection: close makes the server shut the socket after replying, which lets
                // transferTo below read to the end of the stream.
                socket.getOutputStream().write("GET /ping HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                in.transferTo(all);
                reply = all.toString("UTF-8");
            }
            assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
            // The body follows the blank line that ends the headers: hello plus the requested path
            // /ping.
            assertTrue(reply, reply.endsWith("\r\n\r\nhello /ping"));
            assertTrue(closed.await(10, TimeUnit.SECONDS));
            // The short pause lets a second end or failure callback arrive before the counts are
            // checked for exactly one end.
            Thread.sleep(100);
            assertEquals(1, ended.get());
            assertEquals(0, failed.get());
        } finally {
            server.stop();
        }
    }
}
