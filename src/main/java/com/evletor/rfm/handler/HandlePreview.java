/*
 * Serves item details for the preview popup. A non-JSON request gets the popup HTML page from the
 * document root. A JSON request resolves p with StorageManager.openEntry, and for file, album, apk
 * and menu items it builds one JSON object holding an icon, optional type fields and a list of
 * label/value rows written by the matching write method. Labels come from the request's locale
 * strings, and the finished text passes through IntentActions.decodeIfEnabled before it is sent.
 */
package com.evletor.rfm.handler;

import android.content.Context;
import android.util.JsonWriter;

import app.http.HttpUtil;
import app.logging.RemoteLogger;
import app.util.FileUtils;
import app.util.StringUtils;

import com.evletor.android.rfm.R;
import com.evletor.media.MediaColumn;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.item.AlbumItem;
import com.evletor.rfm.item.ApkItem;
import com.evletor.rfm.item.FileItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.LocaleStrings;
import com.evletor.rfm.item.MenuItem2;
import com.evletor.rfm.server.AuthManager;
import com.evletor.rfm.server.RequestInfo;
import com.evletor.rfm.server.StorageDocRoot;
import com.evletor.rfm.server.StorageManager;
import com.evletor.rfm.preview2.InfoPreview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import lombok.SneakyThrows;

public class HandlePreview {

    private final String logTag = "HandlePreview@" + Integer.toHexString(hashCode());

    /*
     * Prepare item information
     */
    @SneakyThrows
    private String buildJson(Context context, RequestInfo requestInfo,
                             Item item) {

        // Writes into an in-memory buffer through a UTF-8 JsonWriter, and a kind without a writer
        // yields an empty object. The writer is closed in finally before the buffer is read, which
        // flushes any pending characters into it.
        ByteArrayOutputStream array = new ByteArrayOutputStream();

        JsonWriter writer = new JsonWriter(
                new OutputStreamWriter(array, "UTF-8")
        );

        // Pretty-print only while logging is active
        writer.setIndent(RemoteLogger.isActive() ? "    " : "");

        try {

            writer.beginObject();

            switch (item.kind) {
                case FILE:
                    writeFile(context, writer, requestInfo, (FileItem) item);
                    break;
                case ALBUM:
                    writeAlbum(writer, requestInfo, (AlbumItem) item);
                    break;
                case APK:
                    writeApk(writer, requestInfo, (ApkItem) item);
                    break;
                case MENU:
                    writeMenu(writer, requestInfo, (MenuItem2) item);
                    break;
            }

            writer.endObject();

        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                RemoteLogger.warn(logTag, e);
            }
        }

        // decodeIfEnabled is applied to the whole finished JSON text, not to single values.
        return IntentActions.decodeIfEnabled(array.toString());
    }

    /*
     * Send preview information, or the popup page when no JSON is requested
     */
    public void handleRequest(Context context,
                              RequestInfo requestInfo, boolean jsonMode) {

        // Without JSON mode the popup page is returned and p is never read.
        if (!jsonMode) {
            sendPopup(context, requestInfo);
            return;
        }

        String entryPath = requestInfo.getParam("p");

        StorageManager storageManager = StorageManager.getInstance();

        // An entry that is null or reports itself not loadable ends in 404.
        Item item = storageManager.openEntry(context, entryPath, true, false);

        if (item == null || !item.isLoadable()) {
            requestInfo.getResponse().setStatusCode(404);
            return;
        }

        // Only these four kinds have a writer in buildJson; every other kind falls through to 404.
        switch (item.kind) {
            case FILE:
            case ALBUM:
            case APK:
            case MENU:
                sendJson(context, requestInfo, item);
                return;
        }

        requestInfo.getResponse().setStatusCode(404);
    }

    private void sendJson(Context context, RequestInfo requestInfo, Item item) {

        HttpUtil.serveString(
                requestInfo.getHttpContext(),
                requestInfo.getResponse(),
                buildJson(context, requestInfo, item),
                "application/json", "UTF-8");
    }

    private void sendPopup(Context context, RequestInfo requestInfo) {

        HttpUtil.serveString(
                requestInfo.getHttpContext(),
                requestInfo.getResponse(),
                loadPopupHtml(context),
                "text/html", "UTF-8");
    }

    private String loadPopupHtml(Context context) {

        // The page is read from the document root on each request; this method keeps no copy.
        return FileUtils.readText(StorageDocRoot.docFile(context, "/html/popup.html"));
    }

    private void writeAlbum(JsonWriter writer,
                            RequestInfo requestInfo, AlbumItem item) throws IOException {

        LocaleStrings localeStrings =
                LocaleManager.getInstance().forRequest(requestInfo);

        // Each write method starts with the first entry of item.paths.paths as the icon, then
        // emits list as an array of two-element rows, label first and value second. Album rows are
        // name, type, date modified, formatted size and, under the file label, the bucket id as a
        // string.
        writer.name("icon").value(item.paths.paths[0]);

        writer.name("list");

        writer.beginArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.name));
        writer.value(item.getName());
        writer.endArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.type));
        writer.value(localeStrings.getString(R.string.album));
        writer.endArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.date_modified));
        writer.value(StorageManager.formatDate(item.dateModified));
        writer.endArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.size));
        writer.value(StringUtils.formatNumber(item.getSize()));
        writer.endArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.file));
        writer.value("" + item.bucket.id);
        writer.endArray();

        writer.endArray();

    }

    private void writeApk(JsonWriter writer,
                          RequestInfo requestInfo, ApkItem item) throws IOException {

        LocaleStrings localeStrings =
                LocaleManager.getInstance().forRequest(requestInfo);

        // Apk rows are name, the apps type label, package name, install date from dateAdded,
        // update date from dateModified, version name and size, and a fixed type of apk is added
        // as well.
        writer.name("icon").value(item.paths.paths[0]);

        writer.name("type").value("apk");

        writer.name("list");

        writer.beginArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.name));
        writer.value(item.getName());
        writer.endArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.type));
        writer.value(localeStrings.getString(R.string.apps));
        writer.endArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.package_name));
        writer.value(item.info.packageInfo.packageName);
        writer.endArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.date_installed));
        writer.value(StorageManager.formatDate(item.dateAdded));
        writer.endArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.date_updated));
        writer.value(StorageManager.formatDate(item.dateModified));
        writer.endArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.version));
        writer.value(item.info.packageInfo.versionName);
        writer.endArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.size));
        writer.value(StringUtils.formatNumber(item.getSize()));
        writer.endArray();

        writer.endArray();

    }

    private void writeFile(Context context, JsonWriter writer,
                           RequestInfo requestInfo, FileItem item) throws IOException {

        LocaleStrings localeStrings =
                LocaleManager.getInstance().forRequest(requestInfo);

        // The type and auth fields come from the subtitle and the mode, and each is written only
        // when non-null. The rows then depend on whether the file is a directory and whether the
        // media store returns columns for it.
        File file = item.getFile();

        writer.name("icon").value(item.paths.paths[0]);

        if (item.getSubtitle() != null) {
            writer.name("type").value(item.getSubtitle());
        }

        if (item.getMode() != null) {
            writer.name("auth").value(item.getMode());
        }

        writer.name("list");

        writer.beginArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.name));
        writer.value(file.getName());
        writer.endArray();

        // The path row carries a third element, true, so it has three entries where the other rows
        // have two.
        writer.beginArray();
        writer.value(localeStrings.getString(R.string.path));
        writer.value(file.getParentFile().getPath());
        writer.value(true);
        writer.endArray();

        // Directories get only a modification date after name and path; no size row is written.
        if (file.isDirectory()) {

            writer.beginArray();
            writer.value(localeStrings.getString(R.string.date_modified));
            writer.value(StorageManager.formatDate(file.lastModified()));
            writer.endArray();

        } else {

            List<MediaColumn> columnList = MediaColumn.queryColumns(context, file);

            // Without media columns, the rows fall back to the item title as type, the
            // modification date and the file length; an empty list is treated like null.
            if (columnList == null || columnList.isEmpty()) {

                writer.beginArray();
                writer.value(localeStrings.getString(R.string.type));
                writer.value(item.getTitle());
                writer.endArray();

                writer.beginArray();
                writer.value(localeStrings.getString(R.string.date_modified));
                writer.value(StorageManager.formatDate(file.lastModified()));
                writer.endArray();

                writer.beginArray();
                writer.value(localeStrings.getString(R.string.size));
                writer.value(StringUtils.formatNumber(file.length()));
                writer.endArray();

            } else {

                for (MediaColumn column : columnList) {

                    // The _size check comes before formatting because column is replaced by what
                    // formatColumn returns, and a null return drops the row.
                    boolean sizeFlag = "_size".equals(column.name);

                    // Formatting also receives whether the request arrives through a share.
                    column = InfoPreview.formatColumn(context, column, localeStrings,
                            AuthManager.getInstance().isShared(requestInfo));

                    if (RemoteLogger.isActive())
                        RemoteLogger.verbose(logTag, "column=" + column);

                    if (column != null) {
                        // The size value is replaced by the formatted length of the file on disk.
                        if (sizeFlag) {
                            column.value = StringUtils.formatNumber(file.length());
                        }

                        writer.beginArray();
                        writer.value(column.name);
                        // Concatenating with an empty string writes the value as text, so a null
                        // value becomes the text null.
                        writer.value("" + column.value);
                        writer.endArray();
                    }

                }

                // The list is cleared once all of its columns have been written.
                columnList.clear();
            }
        }
        writer.endArray();
    }

    private void writeMenu(JsonWriter writer, RequestInfo requestInfo,
                           MenuItem2 item) throws IOException {

        LocaleStrings localeStrings =
                LocaleManager.getInstance().forRequest(requestInfo);

        // Menu entries get the shortest list: name and modification date only.
        writer.name("icon").value(item.paths.paths[0]);

        writer.name("list");

        writer.beginArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.name));
        writer.value(item.getName());
        writer.endArray();

        writer.beginArray();
        writer.value(localeStrings.getString(R.string.date_modified));
        writer.value(StorageManager.formatDate(item.dateModified));
        writer.endArray();

        writer.endArray();
    }

}
