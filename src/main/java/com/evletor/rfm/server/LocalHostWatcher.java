/*
 * Polls the local server's root URL every 4 seconds for as long as it answers 200. Each poll sends
 * the session cookie as t and q=w, which trackRequest skips. start must run after
 * AuthManager.init, and stop cancels the next queued poll.
 */
package com.evletor.rfm.server;

import app.http.LocalHttpServer;
import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.util.UrlUtils;

import com.evletor.rfm.AppLauncher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class LocalHostWatcher {
    private URL url;
    private final String logTag = "LocalHostWatcher@" + Integer.toHexString(hashCode());
    private BackgroundTask pollTask = new BackgroundTask() {
        @Override
        protected void execute() {
            try {
                checkConnection();
            } catch (IOException e) {
                RemoteLogger.verbose(logTag, e);
            }
        }
    };
    
    LocalHostWatcher() {
    }
    
    /**
     * Only a 200 schedules the next poll. Any other status is logged and polling ends, and an
     * IOException, caught in pollTask, ends it too.
     */
    private void checkConnection() throws IOException {
        final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                RemoteLogger.verbose(logTag, "" + responseCode + " " + connection.getResponseMessage());
            } else {
                AppLauncher.getInstance().getHandler(0).postDelayed(pollTask, 4 * 1000);
            }
        } finally {
            connection.disconnect();
        }
    }
    
    public void start(int port) {
        try {
            String cookie = AuthManager.getInstance().getCookie();
            URI uri = LocalHttpServer.buildUri(port, "/",
                    new UrlUtils.QueryParam("t", cookie),
                    new UrlUtils.QueryParam("q", "w"));
            // The URL is built once per start, so it keeps the cookie from that moment.
            url = new URL(uri.toString());
            AppLauncher.getInstance().getHandler(0).postDelayed(pollTask, 4 * 1000);
        } catch (MalformedURLException e) {
            RemoteLogger.error(logTag, e);
        }
    }
    
    public void stop() {
        AppLauncher.getInstance().getHandler(0).removeCallbacks(pollTask);
    }
}
