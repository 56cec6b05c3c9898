/*
 * Runs a small HTTP server on its own thread. runServer opens a ServerSocket on the configured
 * port, then acceptConnections builds an Apache HttpService from the registered path handlers and
 * hands each accepted socket to a new LocalConnection thread. Handlers must be added with
 * addHandler, and the server name set, before the accept loop starts, because both are copied into
 * the service at that point. Live connections are kept in a shared list through the
 * ConnectionListener. shutdown closes the socket, clears the handlers and closes every tracked
 * connection, and an optional ServerCallback receives lifecycle events and errors.
 */
package app.http;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import b.b.b.ServiceThread;
import app.logging.RemoteLogger;
import app.util.DeviceInfo;
import app.util.UrlUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;

import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class LocalHttpServer extends ServiceThread {
    /**
     * The identity hash in hex tells log lines from different server instances apart.
     */
    private final String logTag = "LocalHost@" + Integer.toHexString(this.hashCode());

    private final Context context;
    private final boolean allInterfaces;
    private final int port;
    private final int connectTimeout;
    private final int socketTimeout;
    /**
     * Guarded by its own monitor. Connection threads add and remove entries through
     * connectionListener, and closeConnections empties it.
     */
    private final List<LocalConnection> connections = new ArrayList<>();
    /**
     * Guarded by its own monitor. It is read only once, when acceptConnections builds the handler
     * registry, and shutdown empties it.
     */
    private final List<PathHandler> handlers = new ArrayList<>();
    private final ServerCallback callback;
    /**
     * Set true just before the first accept and false in the finally block of acceptConnections;
     * volatile so that isRunning sees the change from other threads.
     */
    private volatile boolean running;
    /**
     * Passed to every LocalConnection so that connection threads can add themselves to the
     * connections list and remove themselves from it.
     */
    private final ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onConnectionOpened(LocalConnection connection) {
            LocalHttpServer.this.addConnection(connection);
        }

        @Override
        public void onConnectionClosed(LocalConnection connection) {
            LocalHttpServer.this.removeConnection(connection);
        }
    };
    /**
     * Sent as the origin server name. It is read when acceptConnections builds its parameters, so
     * later changes do not reach a running server.
     */
    private String serverName = "HttpComponents/1.1";
    private ServerSocket serverSocket;

    public LocalHttpServer(Context context, boolean allInterfaces,
                           int port, int connectTimeout, int socketTimeout, ServerCallback callback) {
        super("LocalHost");

        this.context = context;
        this.allInterfaces = allInterfaces;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.callback = callback;
    }

    /**
     * Brutal shutdown of all active connections
     */
    private void closeConnections() {
        synchronized (connections) {
            for (LocalConnection connection : connections) {
                connection.closeConnection();
            }
            connections.clear();
        }
    }

    /**
     * Open the server socket on the specified port
     */
    private void openServerSocket() throws IOException {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "opening " + port + " " + allInterfaces);
        }
        if (allInterfaces) {
            serverSocket = ServerSocketFactory.getDefault().createServerSocket(port);
        } else {
            serverSocket = ServerSocketFactory.getDefault().createServerSocket(port, 0, InetAddress.getLocalHost());
        }
        serverSocket.setReuseAddress(true);

        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "opened " + serverSocket);
        }
    }

    /**
     * Accept connections throught the socket and start separate threads
     */
    private void acceptConnections() throws IOException {
        try {
            if (serverSocket != null) {
                BasicHttpParams params = new BasicHttpParams();
                params//
                        .setIntParameter(org.apache.http.params.CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout)//
                        .setIntParameter(org.apache.http.params.CoreConnectionPNames.SO_TIMEOUT, socketTimeout)//
                        .setIntParameter(org.apache.http.params.CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)//
                        .setBooleanParameter(org.apache.http.params.CoreConnectionPNames.STALE_CONNECTION_CHECK, false)//
                        .setBooleanParameter(org.apache.http.params.CoreConnectionPNames.TCP_NODELAY, true)//
                        .setParameter(org.apache.http.params.CoreProtocolPNames.ORIGIN_SERVER, serverName);

                BasicHttpProcessor httpProcess = new BasicHttpProcessor();
                httpProcess.addInterceptor(new ResponseDate());
                httpProcess.addInterceptor(new ResponseServer());
                httpProcess.addInterceptor(new ResponseContent());
                httpProcess.addInterceptor(new ResponseConnControl());

                // Takes a snapshot of the handlers at this moment, so addHandler calls made later
                // never reach the running service.
                HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
                synchronized (handlers) {
                    for (PathHandler pathHandler : handlers) {
                        registry.register(pathHandler.path, pathHandler.handler);
                    }
                }

                final HttpService httpService = new HttpService(
                        httpProcess, new DefaultConnectionReuseStrategy(),
                        new DefaultHttpResponseFactory());
                httpService.setParams(params);
                httpService.setHandlerResolver(registry);

                running = true;

                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(logTag, "started listening on " + serverSocket);
                }
                final ServerCallback callback = this.callback;
                if (callback != null) {
                    // getLocalPort reports the port actually bound, which differs from the
                    // configured one when port is 0.
                    callback.onListening(getWifiIpAddress(context), serverSocket.getLocalPort());
                }

                while (isAlive()) {
                    // Blocks until a client connects. Each connection is bound to the shared
                    // params and served on its own LocalConnection thread, so this loop does
                    // nothing but accept.
                    final Socket socket = serverSocket.accept();

                    DefaultHttpServerConnection serverConnection
                            = new DefaultHttpServerConnection();
                    serverConnection.bind(socket, params);
                    if (RemoteLogger.isActive()) {
                        RemoteLogger.verbose(logTag, "connected on " + serverConnection + " " + socket);
                    }
                    new LocalConnection(httpService, serverConnection, socket, callback,
                            connectionListener)
                            .start();
                }
            }
        } catch (SocketException e) {
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(logTag, e);
            }
        } finally {
            running = false;
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(logTag, "stopped listening on " + serverSocket);
            }

            try {
                // Every exit path ends here: the socket is closed, the handlers are cleared and
                // the connections are closed, so handlers must be added again before serving anew.
                shutdown();
            } catch (IOException e) {
                RemoteLogger.warn("LocalHost", e);
            }
        }
    }

    /**
     * @return true if the server socket is enabled
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Stop the server and close all connections
     */
    public void shutdown() throws IOException {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "shutdown " + serverSocket);
        }
        synchronized (handlers) {
            handlers.clear();
        }
        if (serverSocket != null) {
            serverSocket.close();
        }
        closeConnections();
    }

    /**
     * A connection was opened
     */
    private void addConnection(LocalConnection connection) {
        synchronized (connections) {
            connections.add(connection);
        }
    }

    /**
     * A connection was closed
     */
    private void removeConnection(LocalConnection connection) {
        synchronized (connections) {
            connections.remove(connection);
        }
    }

    /**
     * Server software name to be returned
     */
    public void setServerName(String name) {
        this.serverName = name;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    /**
     * Add a handler for a path
     */
    public void addHandler(String path, HttpRequestHandler runnable) {
        synchronized (handlers) {
            // A null path registers the handler under "*", the pattern that
            // HttpRequestHandlerRegistry matches against every request path.
            handlers.add(new PathHandler(path == null ? "*" : path, runnable));
        }
    }

    @Override
    protected void runServer() {
        try {
            openServerSocket();
        } catch (Exception e) {
            final ServerCallback callback = this.callback;
            if (callback != null) {
                callback.onOpenError(e);
            }
        }

        try {
            acceptConnections();
        } catch (Exception e) {
            final ServerCallback callback = this.callback;
            if (callback != null) {
                callback.onServeError(e);
            }
        }
    }

    /**
     * @return wifi interface IP address
     */
    public static String getWifiIpAddress(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();

        return info != null ? DeviceInfo.intToIpString(info.getIpAddress()) : "";
    }

    /**
     * Builds an http URI for host localhost with the given port and path, passing the query
     * parameters to UrlUtils.createUriWithParams.
     */
    public static URI buildUri(int port, String path, UrlUtils.QueryParam... parameters) {
        return UrlUtils.createUriWithParams("http", "localhost", port, path, parameters);
    }

    /**
     * Receives notifications from the server and its connections. The server calls onOpenError,
     * onListening and onServeError itself, and passes the callback on to each LocalConnection.
     */
    public interface ServerCallback {
        void onOpenError(Exception e);

        void onListening(String ipAddress, int localPort);

        void onConnectionAccepted(HttpContext httpContext, HttpServerConnection connection, Socket socket, InetAddress localAddress, int localPort);

        void onConnectionFailed(HttpContext httpContext, HttpServerConnection connection, Socket socket, InetAddress localAddress, int localPort, Exception e);

        void onServeError(Exception error);

        void onConnectionEnded(HttpContext httpContext, HttpServerConnection connection, Socket socket, InetAddress localAddress, int localPort);
    }

    public interface ConnectionListener {
        void onConnectionOpened(LocalConnection connection);

        void onConnectionClosed(LocalConnection connection);
    }

    /**
     * Pairs a path pattern with its handler until acceptConnections copies the pair into the
     * registry.
     */
    private class PathHandler {
        String path;
        public HttpRequestHandler handler;

        PathHandler(String path, HttpRequestHandler handler) {
            this.path = path;
            this.handler = handler;
        }
    }
}
