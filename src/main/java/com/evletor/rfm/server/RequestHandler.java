/*
 * Routes every HTTP request through one instance, so all its handler objects are shared by the
 * connection threads. After the auth timestamp step, a watcher ping, /img/ and other doc-root
 * files are answered without any login check. Only / and /ico/ reach the login checks: an owner
 * needs a token and a cookie, a guest needs a share. Guests then pass through allowGuest, which
 * uses isInShare to keep every path they name inside their share. Any failure along the way ends
 * in a logged 500.
 */
package com.evletor.rfm.server;

import android.content.Context;

import app.logging.RemoteLogger;

import com.evletor.rfm.handler.HandleDownload;
import com.evletor.rfm.handler.HandleFetch;
import com.evletor.rfm.handler.HandleFile;
import com.evletor.rfm.handler.HandleIgnore;
import com.evletor.rfm.handler.HandleImg;
import com.evletor.rfm.handler.HandleList;
import com.evletor.rfm.handler.HandlePage;
import com.evletor.rfm.handler.HandlePreCheck;
import com.evletor.rfm.handler.HandlePreview;
import com.evletor.rfm.handler.HandleRegister;
import com.evletor.rfm.handler.HandleReplay;
import com.evletor.rfm.handler.HandleSettings;
import com.evletor.rfm.handler.HandleUpload;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ShareRecord;
import com.evletor.rfm.item.ShareRepository;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.json.ConfigSection;
import com.evletor.rfm.json.JsonFile;
import com.evletor.rfm.json.Report;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * The web server's one handler. /img/, /ico/ and the other doc-root files are served by path; on
 * "/" the parameter q picks the handler: none = login or main page, w = watcher ping, l = list,
 * c = pre-check, d = download, u = upload, f = file, i = item details (popup page without p),
 * b = bookmark, s = settings, r = register. Called from many connection threads; localHost is null
 * for the test server.
 */
public class RequestHandler implements HttpRequestHandler {
    private final String logTag = "RequestHandler@" + Integer.toHexString(hashCode());
    private final Context context;
    private final LocalHost localHost;
    private final HandleIgnore ignore = new HandleIgnore();
    private final HandleImg img = new HandleImg();
    private final HandleFetch fetch = new HandleFetch();
    private final HandlePage page = new HandlePage();
    private final HandleList list = new HandleList();
    private final HandlePreCheck preCheck = new HandlePreCheck();
    private final HandleDownload download = new HandleDownload();
    private final HandleUpload upload = new HandleUpload();
    private final HandleFile file = new HandleFile();
    private final HandlePreview preview = new HandlePreview();
    private final HandleReplay replay = new HandleReplay();
    private final HandleSettings settings = new HandleSettings();
    private final HandleRegister register = new HandleRegister();

    public RequestHandler(Context context, LocalHost localHost) {
        this.context = context;
        this.localHost = localHost;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
        try {
            final RequestInfo ri = new RequestInfo(request, response, httpContext);
            final AuthManager auth = AuthManager.getInstance();
            // Runs for every request, before the ping, image and fetch branches that skip the
            // login check.
            auth.handleTimestamp(ri);
            final String q = ri.getParam("q");
            final String path = ri.getPath();
            // The ping is matched on q alone, so w is answered on any path and without a login.
            if ("w".equals(q)) {
                ignore.handle(ri);
            } else if (path.startsWith("/img/")) {
                img.serveImage(context, ri);
            } else if (!"/".equals(path) && !path.startsWith("/ico/")) {
                fetch.handle(context, ri);
            } else {
                final String token = ri.getExtra();
                // The guest check runs only when the owner check fails, so a request is never
                // both.
                final boolean owner = token != null && !token.isEmpty() && auth.hasCookie(ri);
                final boolean guest = !owner && auth.isShared(ri);
                if (owner || guest) {
                    // The test server has no localHost, so request tracking is skipped there.
                    if (localHost != null) {
                        localHost.getInfo().trackRequest(context, ri);
                    }
                    // Guests are filtered before the icon branch too, so /ico/ also needs
                    // allowGuest; a guest with q=u gets 403 because u is not in allowGuest's
                    // switch.
                    if (guest && !allowGuest(ri, q, auth.resolveShare(ri))) {
                        response.setStatusCode(403);
                    } else if (path.startsWith("/ico/")) {
                        img.serveIcon(context, ri);
                    } else {
                        dispatch(ri, q);
                    }
                } else if (q == null && "/".equals(path)) {
                    page.handle(context, ri);
                } else {
                    response.setStatusCode(401);
                }
            }
        } catch (Throwable e) {
            RemoteLogger.error(logTag, e);
            response.setStatusCode(500);
        }
    }

    private void dispatch(RequestInfo ri, String q) {
        // With no q both owners and guests get the main page, because allowGuest accepts a null q.
        if (q == null) {
            page.handle(context, ri);
            return;
        }
        switch (q) {
            case "l":
                list.handleList(context, ri);
                break;
            case "c":
                preCheck.handleCheck(context, ri);
                break;
            case "d":
                download.handle(context, ri);
                break;
            case "u":
                upload.handle(context, ri);
                break;
            case "f":
                file.handle(context, ri);
                break;
            case "i":
                preview.handleRequest(context, ri, ri.getParam("p") != null);
                break;
            case "b":
                replay.handle(context, ri);
                break;
            case "s":
                settings.handle(context, ri);
                break;
            case "r":
                register.handle(context, ri);
                break;
            // Unknown q values from owners get 404; for guests they were already refused with 403
            // by allowGuest.
            default:
                ri.getResponse().setStatusCode(404);
                break;
        }
    }

    /**
     * Guests only read, and only inside the share they logged in to.
     */
    private boolean allowGuest(RequestInfo ri, String q, String md5) throws IOException {
        // A null q only shows a page, so a guest gets it without a share lookup.
        if (q == null) {
            return true;
        }
        ShareRecord share = null;
        // The md5 of the guest's share is matched against the listed records; with duplicates the
        // last match wins, and records without an md5 never match.
        for (ShareRecord record : ShareRepository.getInstance().listRecords(context, true, false, null)) {
            if (record.item.md5 != null && record.item.md5.equals(md5)) {
                share = record;
            }
        }
        // A guest whose md5 matches no listed share is refused every non-null q.
        if (share == null) {
            return false;
        }
        final String json = ri.getParam("j");
        switch (q) {
            case "s":
                // A settings payload passes only when its power and update flags are both false
                // after parsing; a settings request without j is allowed.
                if (json != null) {
                    final Report report = new Report(new ConfigSection());
                    report.fromJson(json);
                    return !report.conf.power && !report.conf.update;
                }
                return true;
            case "l":
                // A list request carrying a or n is refused; otherwise it falls through to the
                // same path checks as d, f, i and b.
                if (ri.getParam("a") != null || ri.getParam("n") != null) {
                    return false;
                }
                // fall through
            case "d":
            case "f":
            case "i":
            case "b":
                // The p parameter must lie inside the share; a missing p counts as inside, because
                // isInShare accepts null.
                if (!isInShare(ri.getParam("p"), share)) {
                    return false;
                }
                if (json != null) {
                    // Each path in the JSON payload is checked as well: the report's file path and
                    // every item's parent path, and any one outside the share refuses the request.
                    final Report report = new Report(new JsonFile(context));
                    try {
                        report.fromJson(json);
                        if (report.file.path != null && !isInShare(report.file.path, share)) {
                            return false;
                        }
                        for (Item item : report.file.items) {
                            if (item.parentPath != null && !isInShare(item.parentPath, share)) {
                                return false;
                            }
                        }
                    } finally {
                        // reset runs even when fromJson throws or a check returns early.
                        report.reset();
                    }
                }
                return true;
            // Upload, register and any other q are never allowed for guests.
            default:
                return false;
        }
    }

    private boolean isInShare(String p, ShareRecord share) throws IOException {
        final String root = SideMenu.getMenu(SideMenu.Section.SHARE).path;
        // null, "." and the share section root are accepted for any share.
        if (p == null || ".".equals(p) || root.equals(p)) {
            return true;
        }
        // Any path containing .. is refused before the canonical checks, including names such as
        // a..b.
        if (p.contains("..")) {
            return false;
        }
        // The virtual path root plus id, or anything below it after a slash, is inside; with root
        // "/share/" and id 7 this accepts /share/7 and /share/7/x but not /share/70.
        final String own = root + share.item.id;
        if (p.equals(own) || p.startsWith(own + "/")) {
            return true;
        }
        final StorageManager storage = StorageManager.getInstance();
        final File base = storage.resolveFile(context, share.item.path);
        final File target = storage.resolveFile(context, p);
        // Paths StorageManager cannot resolve are refused.
        if (base == null || target == null) {
            return false;
        }
        // Canonical paths resolve symlinks and dot segments before the prefix test; the added
        // trailing slash keeps a sibling such as /data/ab out of base /data/a.
        final String basePath = base.getCanonicalPath();
        final String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith("/") ? basePath : basePath + "/");
    }
}
