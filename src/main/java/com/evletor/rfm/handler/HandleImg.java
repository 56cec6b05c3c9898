/*
 * Serves images for the web client from two URL families. Paths under /img/ name bundled
 * resources, which are looked up by file name in the raw resource type, with an ETag derived from
 * the name and the stored resource timestamp. Paths under /ico/ name thumbnails. Media ids of type
 * video, audio or image go through BitmapCache and fall back to a generic bundled icon, while apk
 * entries carry a package name and fall back to the application icon. Requests that none of these
 * branches can serve end with status 404.
 */
package com.evletor.rfm.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.http.HttpUtil;
import app.logging.RemoteLogger;
import app.util.CryptoUtils;
import app.util.StringUtils;

import com.evletor.media.MediaScanner;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.BitmapCache;
import com.evletor.rfm.server.RequestInfo;

import java.io.File;

public class HandleImg {

    private final String logTag = "HandleImg@" + Integer.toHexString(hashCode());

    /**
     * Strips the /img/ prefix and splits the rest into name and extension, so
     * /img/ic_icon_video.png yields name ic_icon_video, extension png and MIME type image/png. The
     * extension only shapes the MIME type; the lookup itself uses the name.
     */
    private void serveImagePath(Context context,
                                RequestInfo requestInfo,
                                String path) {

        String p = StringUtils.stripPrefix(path, "/img/", "");

        // An empty remainder, such as a bare /img/ path, skips the lookup and ends in 404.
        if (!p.isEmpty()) {
            String filename =
                    StringUtils.getNameWithoutExtension(p);
            String extension =
                    StringUtils.getExtension(p, "*");
            long time =
                    PreferenceStore.getInstance().getResourceTimestamp(context);
            String mimeType =
                    "image/" + extension;
            // Hashing the name with the resource timestamp makes the ETag change whenever that
            // timestamp changes, even though the name stays the same.
            String etag =
                    CryptoUtils.md5Iterated(filename + time, 0);

            // serveResource reports whether it found and sent the resource; false falls through to
            // the 404 below.
            if (HttpUtil.serveResource(context,
                    requestInfo.getHttpContext(),
                    requestInfo.getRequest(), requestInfo.getResponse(),
                    "raw",
                    filename, mimeType, etag, time)) {
                return;
            }

        }

        requestInfo.getResponse().setStatusCode(404);

    }

    public void serveImage(Context context, RequestInfo requestInfo) {

        serveImagePath(context, requestInfo, requestInfo.getPath());

    }

    /**
     * Parses /ico/<type>/<key>: for /ico/video/123 the parts are video and 123, and for
     * /ico/apk/<package> the key is a package name. Fewer than two parts, or a type outside the
     * four cases, leads to 404.
     */
    public void serveIcon(Context context, RequestInfo requestInfo) {

        String p = StringUtils.stripPrefix(requestInfo.getPath(), "/ico/", "");

        String[] parts = p.split("/");

        if (1 < parts.length) {

            String type = parts[0];

            switch (type) {
                case "video":
                case "audio":
                case "image":

                    // A non-numeric id is logged and treated like a miss, ending in 404.
                    try {
                        if (serveCachedThumbnail(context,
                                requestInfo,
                                p,
                                parts[0],
                                Long.parseLong(parts[1]))) {
                            return;
                        }
                    } catch (NumberFormatException e) {
                        RemoteLogger.warn(logTag, e);
                    }

                    break;

                case "apk":

                    try {

                        PackageManager packageManager =
                                context.getPackageManager();

                        PackageInfo packageInfo = packageManager.getPackageInfo(
                                parts[1], 0);

                        Bitmap bitmap =
                                BitmapCache.getInstance()
                                        .getApkThumbnail(context,
                                                packageInfo, null);

                        // Without a cached thumbnail, the package's own icon Drawable is sent
                        // instead. Both branches use the same ETag, built from the package name
                        // plus the last update time, so an app update changes it.
                        if (bitmap == null) {

                            Drawable icon =
                                    packageInfo.applicationInfo
                                            .loadIcon(packageManager);

                            HttpUtil.serveDrawable(requestInfo.getHttpContext(),
                                    requestInfo.getRequest(), requestInfo.getResponse(),
                                    icon, "image/png",
                                    CryptoUtils.md5Iterated(
                                            parts[1] + packageInfo.lastUpdateTime,
                                            0
                                    ),
                                    packageInfo.lastUpdateTime
                            );

                        } else {

                            HttpUtil.serveBitmap(requestInfo.getHttpContext(),
                                    requestInfo.getRequest(), requestInfo.getResponse(),
                                    bitmap, "image/png",
                                    CryptoUtils.md5Iterated(
                                            parts[1] + packageInfo.lastUpdateTime,
                                            0
                                    ),
                                    packageInfo.lastUpdateTime
                            );
                        }

                        // Returning here skips the 404; a package that is not installed throws
                        // NameNotFoundException and ends at 404 instead.
                        return;

                    } catch (PackageManager.NameNotFoundException e) {
                        RemoteLogger.verbose(logTag, e);
                    }

                    break;
            }
        }

        requestInfo.getResponse().setStatusCode(404);

    }

    /**
     * Returns false when no existing file backs the id, or when a type other than video, audio or
     * image has no thumbnail, so that the caller answers 404. In every other case the response is
     * written here.
     */
    private boolean serveCachedThumbnail(Context context,
                                         RequestInfo requestInfo,
                                         String path,
                                         String resource,
                                         long id) {

        File file = MediaScanner.getFileForId(context, id, resource);

        if (file != null && file.exists()) {

            // The label string is built only while remote logging is active; otherwise an empty
            // string is passed.
            Bitmap bitmap = BitmapCache.getInstance().getThumbnail(
                    context, id, resource, null,
                    RemoteLogger.isActive() ? "Img:" + file : "");

            // No thumbnail was produced, so a bundled generic icon for the media type is served.
            // If that resource is missing, serveImagePath sets 404 itself, and true is still
            // returned.
            if (bitmap == null) {
                switch (resource) {
                    case "video":
                        serveImagePath(context, requestInfo, "/img/ic_icon_video.png");
                        break;
                    case "audio":
                        serveImagePath(context, requestInfo, "/img/ic_icon_audio.png");
                        break;
                    case "image":
                        serveImagePath(context, requestInfo, "/img/ic_icon_image.png");
                        break;
                    default:
                        return false;
                }
            } else {
                // The ETag mixes the request path with the file's modification time, so editing
                // the file changes it.
                HttpUtil.serveBitmap(requestInfo.getHttpContext(),
                        requestInfo.getRequest(), requestInfo.getResponse(),
                        bitmap, "image/png",
                        CryptoUtils.md5Iterated(path + file.lastModified(), 0),
                        file.lastModified());
            }

            return true;
        }

        return false;
    }

}
