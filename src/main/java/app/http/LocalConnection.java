package app.http;

import app.logging.RemoteLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

/**
 * Serves the requests of one client connection on its own thread until the client closes it, it
 * times out or closeConnection is called. The callback hears exactly one of onConnectionEnded (the
 * client closed the connection) or onConnectionFailed (any other error).
 */
public class LocalConnection extends Thread {
    private final String logTag = "LocalConnection@" + Integer.toHexString(this.hashCode());

    private final HttpService httpService;
    private final HttpServerConnection connection;
    private final Socket socket;
    private final LocalHttpServer.ServerCallback callback;
    private final LocalHttpServer.ConnectionListener listener;

    public LocalConnection(HttpService httpService, HttpServerConnection connection, Socket socket,
                           LocalHttpServer.ServerCallback callback, LocalHttpServer.ConnectionListener listener) {
        super("LocalConnection");
        this.httpService = httpService;
        this.connection = connection;
        this.socket = socket;
        this.callback = callback;
        this.listener = listener;
    }

    /**
     * Closes the connection from another thread; the serving thread then ends.
     */
    public void closeConnection() {
        try {
            connection.shutdown();
        } catch (IOException e) {
            RemoteLogger.debug(logTag, e);
        }
    }

    @Override
    public void run() {
        listener.onConnectionOpened(this);

        // One context for the whole connection, so attributes set per client last across requests.
        final HttpContext httpContext = new BasicHttpContext(null);
        final InetAddress localAddress = socket.getLocalAddress();
        final int localPort = socket.getLocalPort();
        if (callback != null) {
            callback.onConnectionAccepted(httpContext, connection, socket, localAddress, localPort);
        }

        Exception failure = null;
        try {
            while (!Thread.interrupted() && connection.isOpen()) {
                httpService.handleRequest(connection, httpContext);
            }
        } catch (ConnectionClosedException e) {
            // The client closed the connection.
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(logTag, "closed by client " + socket);
            }
        } catch (Exception e) {
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(logTag, e);
            }
            failure = e;
        } finally {
            try {
                connection.shutdown();
            } catch (IOException e) {
                RemoteLogger.debug(logTag, e);
            }
            if (callback != null) {
                if (failure == null) {
                    callback.onConnectionEnded(httpContext, connection, socket, localAddress, localPort);
                } else {
                    callback.onConnectionFailed(httpContext, connection, socket, localAddress, localPort, failure);
                }
            }
            listener.onConnectionClosed(this);
        }
    }
}
