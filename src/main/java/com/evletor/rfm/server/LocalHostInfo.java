/*
 * Keeps the list of browser clients seen by the local server and the idle timer that shuts the
 * server down. Server callbacks call initRequest, trackRequest and removeClient. The last two,
 * like notifyOpen and notifyClosed, post their work to AppLauncher's handler 0, where clients and
 * clientList are changed, and each change is announced by a SERVER_EVENT local broadcast. A client
 * is keyed by remote address, OS and browser, and it counts its open connections in pending; it is
 * marked closed when that count drops below one. When startTimeout finds no active client and
 * stop-when-idle enabled, it schedules a delayed task that closes the server after the configured
 * minutes.
 */
package com.evletor.rfm.server;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.http.HttpUtil;
import app.logging.RemoteLogger;
import app.task.BackgroundTask;

import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainController;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.view.dialog.SettingsDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.protocol.HttpContext;

public class LocalHostInfo {
    private final String logTag = "LocalHostInfo@" + Integer.toHexString(hashCode());
    /**
     * clients finds a client by host key. clientList holds the same objects in arrival order and
     * is what getClients and countActive use.
     */
    private final Map<String, ClientInfo> clients = new HashMap<>();
    private final List<ClientInfo> clientList = new ArrayList<>();
    /**
     * Host/port strings already reported through trackEvent during this server session; notifyOpen
     * resets it.
     */
    private String clientLog = "";
    /**
     * Closes the server if it is still open, using the context field that startTimeout sets before
     * posting this task.
     */
    private BackgroundTask timeoutTask = new BackgroundTask() {
        @Override
        protected void execute() {
            final LocalHost notifier = MainController.getInstance().getNotifier();
            if (notifier.isOpen()) {
                notifier.close(context, "timeout");
            }
        }
    };
    private Context context;
    /**
     * Time at which the idle close is due, or 0 when none is scheduled.
     */
    private long timeoutAt;
    
    
    LocalHostInfo() {
    }
    
    /**
     * Callbacks are removed only when timeoutAt is nonzero, which relies on startTimeout setting
     * timeoutAt every time it posts the task.
     */
    private void stopTimeout() {
        if (timeoutAt != 0L) {
            timeoutAt = 0L;
            AppLauncher.getInstance().getHandler(0).removeCallbacks(timeoutTask);
        }
    }
    
    public List<ClientInfo> getClients() {
        return clientList;
    }
    
    public long getTimeoutAt() {
        return timeoutAt;
    }
    
    /**
     * Runs 2 s later. If a new connection from the same client is tracked first, pending goes
     * 1→2→1 instead of reaching 0. The key is read inside the task because addClient may set it
     * after this call.
     */
    void removeClient(final Context context, final HttpContext httpContext) {
        AppLauncher.getInstance().getHandler(0).postDelayed(new BackgroundTask() {
            @Override
            protected void execute() {
                final String hostKey = (String)httpContext.getAttribute("key");
                if (clients.containsKey(hostKey)) {
                    final ClientInfo client = clients.get(hostKey);
                    // Only the last open connection marks the client closed, reports it, and may
                    // start the idle timer.
                    if (--client.pending < 1) {
                        client.closed = true;
                        logClient(client);
                        startTimeout(context);
                        MainController.getInstance().markUpdated();
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.android.rfm.SERVER_EVENT").putExtra(IntentActions.ServerEvent.getExtraName(), IntentActions.ServerEvent.LOCALHOST_INFO));
                    }
                }
            }
        }, 2000L);
    }
    
    /**
     * One client as shown in the host info; its pending count is changed only inside tasks posted
     * to handler 0.
     */
    public static class ClientInfo implements Serializable {
        public final String ip;
        public final String host;
        public final String port;
        public final boolean secure;
        /**
         * Connections of this client that have not ended yet; 0 or less means none.
         */
        int pending;
        public boolean guest;
        public boolean closed;
        
        public ClientInfo(boolean guest, String ip, String host, String port, boolean secure) {
            this.guest = guest;
            final long createdAt = System.currentTimeMillis();
            this.ip = ip;
            this.host = host;
            this.port = port;
            this.secure = secure;
        }
        
        @Override
        public String toString() {
            return "Data{" +
                guest + " " +
                ip + " " +
                host + " " +
                port + " " +
                secure + " " +
                pending + "}";
        }
    }
    
    void onError(Context context, Exception e) {
        notifyError(context, e);
    }
    
    /**
     * Clears the previous session's clients and report log before the server is announced open
     * with its IP and port.
     */
    void notifyOpen(final Context context, final String host, final int port) {
        AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {
            @Override
            protected void execute() {
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(logTag, "open " + host + ":" + port);
                }
                clients.clear();
                clientList.clear();
                startTimeout(context);
                PreferenceStore.getInstance().setServerRunning(context, true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.android.rfm.SERVER_EVENT")
                    .putExtra(IntentActions.ServerEvent.getExtraName(), IntentActions.ServerEvent.LOCALHOST_OPEN)
                    .putExtra("EXTRA_IP", host)
                    .putExtra("EXTRA_PORT", port));
                clientLog = "";
            }
        });
    }
    
    
    public void startTimeout(Context context) {
        if (PreferenceStore.getInstance().isStopWhenIdleEnabled(context) && MainController.getInstance().getNotifier().isOpen() && countActive() < 1) {
            // Minutes from the settings index become milliseconds; for example, 5 minutes gives
            // 300000.
            final long timeout = SettingsDialog.indexToMinutes(PreferenceStore.getInstance().getIdleTimeoutIndex(context)) * 60 * 1000;
            timeoutAt = System.currentTimeMillis() + timeout;
            // Any earlier pending close is removed first, so at most one is queued.
            AppLauncher.getInstance().getHandler(0).removeCallbacks(timeoutTask);
            this.context = context;
            AppLauncher.getInstance().getHandler(0).postDelayed(timeoutTask, timeout);
        } else {
            stopTimeout();
        }
    }
    
    public int countActive() {
        int total = 0;
        for (ClientInfo client : clientList) {
            if (!client.closed) {
                total++;
            }
        }
        return total;
    }
    
    
    /**
     * Closed clients stay in the list, but all are marked closed with pending 0; the list is
     * emptied only by the next notifyOpen.
     */
    void notifyClosed(final Context context) {
        AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {
            @Override
            protected void execute() {
                for (ClientInfo client : clientList) {
                    if (!client.closed) {
                        client.closed = true;
                        client.pending = 0;
                        logClient(client);
                    }
                }
                stopTimeout();
                PreferenceStore.getInstance().setServerRunning(context, false);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.android.rfm.SERVER_EVENT")
                    .putExtra(IntentActions.ServerEvent.getExtraName(), IntentActions.ServerEvent.LOCALHOST_CLOSED));
            }
        });
    }
    
    private void logClient(ClientInfo client) {
        final String v = client.host + "/" + client.port;
        // Each host/port string is reported at most once per server session, and a null log turns
        // reporting off.
        if (clientLog != null && !clientLog.contains(v)) {
            clientLog += v;
            PromptManager.getInstance().trackEvent("host", client.guest ? "guest" : "user", "client=" + v, 0L);
        }
    }
    
    void initRequest(HttpContext httpContext) {
        // trackRequest unboxes these attributes, so every connection must pass through here before
        // its first request.
        httpContext.setAttribute("requests", 0);
        httpContext.setAttribute("key", "");
        httpContext.setAttribute("shared", false);
    }
    
    void onClientClosed(Context context, HttpContext httpContext) {
        removeClient(context, httpContext);
    }
    
    void notifyError(final Context context, final Exception e) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.warn(logTag, e);
        }
        AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {
            @Override
            protected void execute() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.android.rfm.SERVER_EVENT")
                    .putExtra(IntentActions.ServerEvent.getExtraName(), IntentActions.ServerEvent.LOCALHOST_ERROR)
                    .putExtra("exception", e));
            }
        });
    }
    
    void trackRequest(final Context context, final RequestInfo requestInfo) {
        AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {
            @Override
            protected void execute() {
                // The watcher's own health polls carry q=w and are not counted as clients.
                if ("w".equals(requestInfo.getParam("q"))) { // watcher
                    return;
                }
                int requests = (Integer)requestInfo.getHttpContext().getAttribute("requests");
                requestInfo.getHttpContext().setAttribute("requests", ++requests);
                // The first request of a connection registers one pending connection, marked as
                // guest if it already carries a share key. The second and third requests are
                // checked again, for example after a share login on the same connection, and can
                // flip the client to guest without adding to pending. Later requests are ignored.
                if (requests < 2) { // initial
                    addClient(context, requestInfo, true, AuthManager.getInstance().isShared(requestInfo));
                } else if (requests < 4 && ! (Boolean)requestInfo.getHttpContext().getAttribute("shared")) {
                    if (AuthManager.getInstance().isShared(requestInfo)) {
                        requestInfo.getHttpContext().setAttribute("shared", true);
                        addClient(context, requestInfo, false, true);
                    }
                }
            }
        });
    }
    
    private void addClient(Context context, RequestInfo requestInfo, boolean pending, boolean guest) {
        final HttpUtil.UserAgentInfo ua = HttpUtil.UserAgentInfo.forRequest(requestInfo.getRequest());
        // The key groups connections by IP, OS and browser, so two browsers on one device are
        // separate clients. It is stored on the connection so removeClient can find the client.
        final String hostKey = requestInfo.getRemoteAddress().getHostAddress() + "@" + ua.os + "@" + ua.browser;
        requestInfo.getHttpContext().setAttribute("key", hostKey);
        if (clients.containsKey(hostKey)) {
            final ClientInfo client = clients.get(hostKey);
            client.closed = false;
            if (pending) {
                client.pending++;
            }
            client.guest = guest;
        } else {
            // A new client starts at pending 1 whatever the pending flag says.
            ClientInfo client = new ClientInfo(guest, requestInfo.getRemoteAddress().getHostAddress(), ua.os, ua.browser, ua.mobile);
            client.pending++;
            clients.put(hostKey, client);
            clientList.add(client);
        }
        // An active client now exists, so any pending idle close is cancelled.
        stopTimeout();
        MainController.getInstance().markUpdated();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.android.rfm.SERVER_EVENT").putExtra(IntentActions.ServerEvent.getExtraName(), IntentActions.ServerEvent.LOCALHOST_INFO));
    }
}
