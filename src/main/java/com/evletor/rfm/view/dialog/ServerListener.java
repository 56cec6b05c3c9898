/*
 * Carries the local HTTP server's lifecycle callbacks back to the test dialog. When the server
 * reports it is listening, a StatusUpdateTask is posted to the dialog's handler, and that task
 * rewrites the given label with the server status. Every other callback, including open and serve
 * errors and per-connection events, does nothing here.
 */
package com.evletor.rfm.view.dialog;

import android.widget.TextView;

import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.HttpContext;

import app.http.LocalHttpServer;

class ServerListener implements LocalHttpServer.ServerCallback {
    final TextView view;
    final TestDialog dialog;

    ServerListener(final TestDialog dialog, final TextView view) {
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public void onListening(final String serverName, final int port) {
        // Goes through the dialog's handler so the TextView changes on the thread that built the
        // dialog, whatever thread the server calls back on.
        dialog.handler.post(new StatusUpdateTask(this));
    }

    @Override
    public void onOpenError(final Exception e) {
    }

    @Override
    public void onConnectionAccepted(HttpContext httpContext, HttpServerConnection conn, Socket socket, InetAddress address, int port) {
    }

    @Override
    public void onConnectionFailed(HttpContext httpContext, HttpServerConnection conn, Socket socket, InetAddress address, int port, Exception e) {
    }

    @Override
    public void onServeError(final Exception e) {
    }

    @Override
    public void onConnectionEnded(HttpContext httpContext, HttpServerConnection conn, Socket socket, InetAddress address, int port) {
    }
}
