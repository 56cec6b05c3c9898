/*
 * Runs the embedded HTTP server and reports network details for it. open builds a LocalHttpServer
 * whose callbacks connect it to the rest of the code. Once the server is listening, it initializes
 * AuthManager, tells LocalHostInfo, then starts LocalHostWatcher, in that order so the watcher
 * reads the new cookie. Open and serve errors mark the host failed and drop the server, and
 * connection start and end events feed client tracking. close undoes this by stopping the server,
 * wiping the auth session, announcing closure and stopping the watcher, while the remaining
 * methods read the port, IP and Wi-Fi name.
 */
package com.evletor.rfm.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.http.LocalHttpServer;
import app.logging.AppInfo;
import app.logging.RemoteLogger;
import app.util.DeviceInfo;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.prompts.PromptManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.HttpContext;

public class LocalHost {
    /**
     * Both system managers are fetched on first use and then cached.
     */
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    /**
     * Volatile so that the null written by the error callbacks and close is seen by isOpen and
     * getPortText.
     */
    private volatile LocalHttpServer server;
    private final String logTag = "LocalHost@" + Integer.toHexString(hashCode());
    private final LocalHostInfo info = new LocalHostInfo();
    private final LocalHostWatcher watcher = new LocalHostWatcher();
    /**
     * Set by either error callback, and cleared by open and resetFailed.
     */
    private volatile boolean failed;
    
    private ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }
    
    private WifiManager getWifiManager(Context context) {
        if (wifiManager == null) {
            wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }
    
    public boolean isFailed() {
        return failed;
    }
    
    public boolean isOpen() {
        return server != null && server.isRunning();
    }
    
    public LocalHostInfo getInfo() {
        return info;
    }
    
    /**
     * Shows the real bound port while running. Otherwise it shows the configured port, or the
     * localized word for random when random ports are on.
     */
    public String getPortText(Context context) {
        if (isOpen()) {
            return "" + server.getServerSocket().getLocalPort();
        } else {
            if (PreferenceStore.getInstance().isRandomPortEnabled(context)) {
                return context.getString(R.string.random);
            } else {
                return "" + PreferenceStore.getInstance().getPortNumber(context);
            }
        }
    }
    
    public WifiInfo getWifiInfo(Context context) {
        return getWifiManager(context).getConnectionInfo();
    }
    
    public void open(final Context context, String source) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "open " + source);
        }
        // Port 0 is passed when random ports are enabled; the port actually bound is read back
        // from the server socket in getPortText.
        final int port = PreferenceStore.getInstance().isRandomPortEnabled(context) ? 0 : PreferenceStore.getInstance().getPortNumber(context);
        failed = false;
        server = new LocalHttpServer(context, true, port, 0, 10000, new LocalHttpServer.ServerCallback() {
            @Override
            public void onListening(String host, int port) {
                // AuthManager must be initialized before watcher.start, which builds its poll URL
                // from the fresh cookie.
                AuthManager.getInstance().init(context);
                info.notifyOpen(context, host, port);
                watcher.start(port);
            }
            
            @Override
            public void onOpenError(Exception e) {
                failed = true;
                // Dropping the server makes isOpen false, so a later idle timeout skips closing
                // and close skips stopping it.
                server = null;
                info.notifyError(context, e);
                PromptManager.getInstance().trackEvent("host", "open_error", null, null);
            }
            
            @Override
            public void onServeError(Exception e) {
                failed = true;
                server = null;
                info.onError(context, e);
                PromptManager.getInstance().trackEvent("host", "run_error", null, null);
            }
            
            @Override
            public void onConnectionAccepted(HttpContext httpContext, HttpServerConnection httpServerConnection, Socket socket, InetAddress inetAddress, int port) {
                // Seeds the per-connection attributes that trackRequest and removeClient read.
                info.initRequest(httpContext);
            }
            
            @Override
            public void onConnectionEnded(HttpContext httpContext, HttpServerConnection httpServerConnection, Socket socket, InetAddress inetAddress, int port) {
                info.removeClient(context, httpContext);
            }
            
            @Override
            public void onConnectionFailed(HttpContext httpContext, HttpServerConnection httpServerConnection, Socket socket, InetAddress inetAddress, int port, Exception e) {
                // A failed connection is released the same way as an ended one, through
                // LocalHostInfo.removeClient.
                info.onClientClosed(context, httpContext);
            }
        });
        server.setServerName("rfm" + AppInfo.getVersionName());
        server.addHandler(null, new RequestHandler(context, this));
        server.start();
    }
    
    public void close(Context context, String source) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "close " + source);
        }
        // An IOException from stop is only logged; the auth session, client state and watcher are
        // still torn down after it.
        try {
            if (server != null) {
                server.stop();
                server = null;
            }
        } catch (IOException e) {
            RemoteLogger.error(logTag, e);
        }
        AuthManager.getInstance().clear();
        info.notifyClosed(context);
        watcher.stop();
    }
    
    public boolean isListening() {
        return server != null && !server.isRunning();
    }
    
    /**
     * WifiInfo reports names wrapped in double quotes, and those are removed: "\"Home\"" becomes
     * Home. Null info or a null SSID gives null.
     */
    public static String getSsid(WifiInfo info) {
        return info != null && info.getSSID() != null ? info.getSSID().replace("\"", "") : null;
    }
    
    public static String getBssid(WifiInfo info) {
        return info != null && info.getBSSID() != null ? info.getBSSID().replace("\"", "") : null;
    }
    
    public static String getEmptyBssid(WifiInfo info) {
        return "";
    }
    
    /**
     * A Wi-Fi network yields its address. Mobile data yields one only on an emulator with remote
     * logging active. Anything else, including no active network, gives null.
     */
    public String getIpAddress(Context context) {
        NetworkInfo networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return LocalHttpServer.getWifiIpAddress(context);
                case ConnectivityManager.TYPE_MOBILE:
                    if (RemoteLogger.isActive() && DeviceInfo.isEmulator()) {
                        return LocalHttpServer.getWifiIpAddress(context);
                    }
                    break;
            }
        }
        return null;
    }
    
    public void resetFailed() {
        failed = false;
    }
    
    /**
     * Follows the same network rules as getIpAddress, returning "Emulator" instead of an SSID in
     * the emulator case.
     */
    public String getWifiSsid(Context context) {
        NetworkInfo networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    WifiInfo wifiInfo = getWifiManager(context).getConnectionInfo();
                    return LocalHost.getSsid(wifiInfo);
                case ConnectivityManager.TYPE_MOBILE:
                    if (RemoteLogger.isActive() && DeviceInfo.isEmulator()) {
                        return "Emulator";
                    }
                    break;
            }
        }
        return null;
    }
}
