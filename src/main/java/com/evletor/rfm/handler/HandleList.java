/*
 * Answers directory listing requests with JSON. Without a p parameter, the node to list is posted
 * as JSON in j. Otherwise p is turned into a path, absolute paths are checked and canonicalised,
 * and the directory goes to StorageManager.createFolder and then to the HandleAction. Finally a
 * Report with the listing and an info section is served. In both cases the o parameter carries the
 * sort and filter options.
 */
package com.evletor.rfm.handler;

import android.content.Context;

import app.http.HttpUtil;
import app.logging.RemoteLogger;
import app.util.StringUtils;

import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.server.AuthManager;
import com.evletor.rfm.server.RequestInfo;
import com.evletor.rfm.server.StorageManager;
import com.evletor.rfm.json.InfoSection;
import com.evletor.rfm.json.JsonFile;
import com.evletor.rfm.json.Report;

import java.io.File;

import lombok.SneakyThrows;

public class HandleList {

    private final String logTag = "HandleList@" + Integer.toHexString(hashCode());

    /**
     * A HandleAction that is called with each resolved directory path before the listing is sent.
     */
    private final HandleAction recentTracker = new HandleAction();

    /*
     * Send a listing for a node posted as JSON
     */
    private void handleDefaultList(Context context,
                                   RequestInfo requestInfo) {

        // o flags: a sets ascending unless d is also present, h shows hidden entries, b sets
        // isCrumb, and the second character is the sort key, so o needs at least two characters.
        // For example, anh gives ascending order, hidden entries shown and sort key n.
        String listOptions = requestInfo.getParam("o");

        String sortBy = "n";
        boolean showAsc = true;
        boolean showHidden = false;
        boolean isCrumb = false;

        if (listOptions != null) {
            showAsc = listOptions.contains("a") && !listOptions.contains("d");
            showHidden = listOptions.contains("h");
            isCrumb = listOptions.contains("b");
            sortBy = listOptions.substring(1, 2);
        }

        // report carries the response and json holds the posted node; the finally block resets
        // both, even when parsing j or opening the node throws.
        Report report = new Report();
        Report json = new Report(new JsonFile(context));
        try {
            json.fromJson(requestInfo.getParam("j"));

            report.setFile(JsonFile.openNode(context,
                    LocaleManager.getInstance().forRequest(requestInfo),
                    json, showHidden, showAsc, sortBy, isCrumb));

            HttpUtil.serveString(
                    requestInfo.getHttpContext(),
                    requestInfo.getResponse(),
                    report.toJson(),
                    "application/json", "UTF-8");

        } finally {
            report.reset();
            json.reset();
        }

    }

    /*
     * Send directory resources
     */
    @SneakyThrows
    public void handleList(Context context, RequestInfo requestInfo) {

        AuthManager authManager = AuthManager.getInstance();

        String p = requestInfo.getParam("p");

        if (RemoteLogger.isActive())
            RemoteLogger.verbose(logTag, "handle: " + p);

        if (p == null) {

            handleDefaultList(context, requestInfo);

            return;
        }

        // An empty share string marks a request not tied to a share; the value picks the root for
        // the dot path and the listing's shared flag.
        String pShare = authManager.resolveShare(requestInfo);

        // The dot path is a shortcut for the root: the home menu path normally, the share menu
        // path for shared requests.
        if (".".equals(p)) {
            if (pShare.isEmpty()) {
                p = SideMenu.getMenu(SideMenu.Section.HOME).path;
            } else {
                p = SideMenu.getMenu(SideMenu.Section.SHARE).path;
            }
        } else {
            p = StringUtils.normalizePath(p);
        }

        /*
         * Handling standard unix path
         */
        if (p.charAt(0) == '/') {
            // Absolute paths must name an existing directory and are replaced by their canonical
            // form plus a trailing slash. Paths not starting with / skip this check and pass
            // through unchanged.
            File file = new File(p);
            if (file.exists() && file.isDirectory()) {
                p = file.getCanonicalPath() + '/';
            } else {
                requestInfo.getResponse().setStatusCode(404);
                return;
            }
        }

        // Indexing, the tracker call and the listing run in this order, and all three use the same
        // resolved p; n is passed through to createFolder.
        indexDirectory(context, p, requestInfo.getParam("n"));

        recentTracker.handle(context, requestInfo, p);

        sendListing(context, requestInfo, p, pShare);

    }

    private void indexDirectory(Context context, String p, String name) {

        StorageManager storageManager = StorageManager.getInstance();

        File directory = storageManager.resolveFile(context, p);

        storageManager.createFolder(context, directory, name, false);

    }

    private void sendListing(Context context,
                             RequestInfo requestInfo,
                             String p, String pShare) {

        String listOptions = requestInfo.getParam("o");

        String sortBy = "n";
        boolean showAsc = true;
        boolean showHidden = false;
        boolean isCrumb = false;

        if (listOptions != null) {
            showAsc = listOptions.contains("a") && !listOptions.contains("d");
            showHidden = listOptions.contains("h");
            isCrumb = listOptions.contains("b");
            sortBy = listOptions.substring(1, 2);
        }

        // Unlike the default listing, this one also adds an InfoSection whose shared flag is true
        // whenever pShare is non-empty.
        Report report = new Report();
        try {
            report.setFile(JsonFile.open(context,
                    LocaleManager.getInstance().forRequest(requestInfo),
                    p, pShare, showHidden, showAsc, sortBy, isCrumb));
            report.setInfo(InfoSection.create(context,
                    requestInfo, !pShare.isEmpty()));

            HttpUtil.serveString(
                    requestInfo.getHttpContext(),
                    requestInfo.getResponse(),
                    report.toJson(),
                    "application/json", "UTF-8");
        } finally {
            report.reset();
        }

    }

}
