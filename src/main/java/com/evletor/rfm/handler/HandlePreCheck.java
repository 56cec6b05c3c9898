/*
 * Answers pre-flight checks for file operations with a JSON Report whose warning entry describes
 * the outcome. Actions c, m, n, r and d post a listing in j, which is parsed into items and
 * planned by StorageManager.planAction. Action u posts only a total size, which goes to
 * StorageManager.checkSpace. toResult turns either result into a MenuEntry, which is a plain
 * summary or a warning with an icon and text.
 */
package com.evletor.rfm.handler;

import android.content.Context;
import android.util.JsonReader;

import app.http.HttpUtil;
import app.logging.RemoteLogger;
import app.util.StringUtils;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.server.RequestInfo;
import com.evletor.rfm.server.StorageManager;
import com.evletor.rfm.json.JsonFile;
import com.evletor.rfm.json.MenuEntry;
import com.evletor.rfm.json.Report;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.SneakyThrows;

public class HandlePreCheck {

    private final String logTag = "HandlePreCheck@" + Integer.toHexString(hashCode());

    @SneakyThrows
    private MenuEntry checkWithSize(Context context,
                                    RequestInfo requestInfo,
                                    String action,
                                    String path,
                                    String json) {

        long totalSize = 0;

        InputStream input = new ByteArrayInputStream(
                IntentActions.decodeIfEncoded(json).getBytes()
        );

        JsonReader reader = new JsonReader(
                new InputStreamReader(input, "UTF-8")
        );

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();

                switch (name) {
                    case "size":
                        totalSize = reader.nextLong();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();

            StorageManager.ActionResult result =
                    StorageManager.getInstance().checkSpace(
                            context, action, path, totalSize
                    );

            return toResult(requestInfo, result);

        } catch (Exception e) {
            RemoteLogger.error("HandlePreCheck", e);

            throw e;

        } finally {
            // A failing close is only logged, so it cannot replace the result or the original
            // exception.
            try {
                reader.close();
            } catch (IOException e) {
                RemoteLogger.warn(logTag, e);
            }
        }

    }

    /*
     * Check whether the requested action can be performed on the destination
     */
    public void handleCheck(Context context, RequestInfo requestInfo) {

        String destPath = StringUtils.normalizePath(requestInfo.getParam("p"));
        String action = requestInfo.getParam("a");

        if (RemoteLogger.isActive())
            RemoteLogger.verbose(logTag, "handle: " + action + " " + destPath);

        Report report = new Report();
        try {

            String json;

            // Actions not listed here leave the warning unset, and the empty report is still
            // served.
            switch (action) {
                case "c":
                case "m":
                case "n":
                case "r":
                case "d":

                    json = requestInfo.getParam("j");

                    report.setWarning(
                            checkEntries(context, requestInfo, action, destPath, json)
                    );

                    break;
                case "u":

                    json = requestInfo.getParam("j");

                    report.setWarning(
                            checkWithSize(context, requestInfo, action, destPath, json)
                    );

                    break;
            }

            HttpUtil.serveString(
                    requestInfo.getHttpContext(),
                    requestInfo.getResponse(),
                    report.toJson(),
                    "application/json", "UTF-8");

        } finally {
            report.reset();
        }

    }

    private MenuEntry checkEntries(Context context,
                                   RequestInfo requestInfo, String action,
                                   String path, String json) {

        // Parsing j into a Report backed by a JsonFile yields the source path and the item list;
        // finally resets the report after planning.
        Report report = new Report(new JsonFile(context));
        try {

            report.fromJson(json);

            StorageManager storageManager = StorageManager.getInstance();

            for (Item item : report.file.items) {
                // Hidden items get their File resolved against the source path and attached with
                // onFile before planning.
                if (item.hidden) {
                    item.onFile(storageManager.getFileForEntry(context, report.file.path, item));
                }
            }

            // planAction receives the action, the parsed items, their source path and the
            // destination path taken from p.
            StorageManager.ActionResult r =
                    storageManager.planAction(
                            context, action, report.file.items, report.file.path, path);

            return toResult(requestInfo, r);

        } finally {
            report.reset();
        }

    }

    /**
     * OK yields a summary of count, size and rate. The two system cases name the file involved,
     * and insufficient storage uses the localized message. The numeric code is the enum ordinal,
     * so reordering the status constants changes what clients receive. Any other status yields
     * null.
     */
    private MenuEntry toResult(RequestInfo requestInfo,
                               StorageManager.ActionResult result) {
        switch (result.status) {
            case OK:
                return MenuEntry.createFile(result.count, result.size, result.rate);
            case FROM_SYSTEM:
            case INTO_SYSTEM:
                return MenuEntry.createWarning(result.status.ordinal(),
                        "img/ic_icon_system.png",
                        result.file.getName());
            case INSUFFICIENT_STORAGE:
                return MenuEntry.createWarning(result.status.ordinal(),
                        "img/ic_storage.png",
                        LocaleManager.getInstance().forRequest(requestInfo)
                                .getString(R.string.insufficient_storage));
        }

        return null;
    }


}
