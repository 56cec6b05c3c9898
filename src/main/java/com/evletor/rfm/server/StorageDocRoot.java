package com.evletor.rfm.server;

import android.content.Context;
import android.content.res.AssetManager;

import app.logging.RemoteLogger;
import app.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The web server's document root, a folder in the app's private files. The web pages ship in the
 * assets (html/, js/, css/ and logo.png) and prepare copies them here.
 */
public class StorageDocRoot {
    private static final StorageDocRoot instance = new StorageDocRoot();
    private static final String[] folders = {"html", "js", "css"};
    private final String logTag = "StorageDocRoot@" + Integer.toHexString(hashCode());

    private StorageDocRoot() {
    }

    public static StorageDocRoot getInstance() {
        return instance;
    }

    private static File getRoot(Context context) {
        return new File(context.getFilesDir(), "www");
    }

    public static File docFile(Context context, String path) {
        return new File(getRoot(context), path);
    }

    /**
     * The doc-root file for a request path, or null when the path climbs out of the root.
     */
    public static File getVersionedFile(Context context, String requestPath) {
        if (requestPath.contains("..")) {
            return null;
        }
        return docFile(context, requestPath);
    }

    /**
     * Copies the web pages from the assets; with force false only the missing ones.
     */
    public void prepare(Context context, boolean force) {
        try {
            for (String folder : folders) {
                copyAssets(context.getAssets(), folder, force, docFile(context, "/" + folder));
            }
            copyLogo(context, true);
        } catch (IOException e) {
            RemoteLogger.error(logTag, e);
        }
    }

    private void copyAssets(AssetManager assets, String from, boolean force, File to) throws IOException {
        final String[] names = assets.list(from);
        if (names != null && 0 < names.length) {
            if (!to.exists() && !to.mkdirs()) {
                throw new IOException("Failed to make " + to);
            }
            for (String name : names) {
                copyAssets(assets, from + "/" + name, force, new File(to, name));
            }
        } else if (force || !to.exists()) {
            FileUtils.copyAsset(assets, from, to);
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(logTag, "copied " + from);
            }
        }
    }

    /**
     * Puts the default logo in the doc root, unless keep is set and a logo is already there.
     */
    public File copyLogo(Context context, boolean keep) throws IOException {
        final File target = docFile(context, "/logo.png");
        if (!keep || !target.exists()) {
            final File parent = target.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                throw new IOException("Failed to make " + parent);
            }
            FileUtils.copyAsset(context.getAssets(), "logo.png", target);
        }
        return target;
    }
}
