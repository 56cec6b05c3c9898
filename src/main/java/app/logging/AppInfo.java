/*
 * Holds process-wide application metadata and logging settings in static fields. Defaults are set
 * when the class loads, and init replaces them with the caller's tag and flags plus values read
 * from the package manager. Other classes read the values only through the getters, so anything
 * that needs package data must run after a successful init.
 */
package app.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public final class AppInfo {
    @SuppressWarnings("FieldCanBeLocal")
    private static Uri providerUri;
    private static String packageName;
    private static String logTag;
    private static String versionName;
    private static int versionCode;
    private static PackageInfo packageInfo;
    /**
     * Read through isVerbose; RemoteLogger treats it as active and lets start proceed even when no
     * log service is found.
     */
    private static boolean verbose;
    /**
     * Read through isEnabled; RemoteLogger writes to Logcat only when this is set.
     */
    private static boolean enabled;
    private static String appLabel;

    static {
        // Initialize static data.
        appLabel = "";
        packageName = "";
        versionName = "";

        // Default tag used until init replaces it.
        logTag = "JS";

        providerUri = Uri.parse("content://logger.provider.example");
    }


    /**
     * Initialize static application data.
     *
     * @param context the application or activity context.
     * @param tag     a log tag.
     * @param log     a log flag.
     * @param v       a verbose flag.
     */
    public static void init(Context context, String tag, boolean log, boolean v) {
        // The tag and flags are stored before the package lookup, so they take effect even if that
        // lookup fails.
        logTag = tag;
        enabled = log;
        verbose = v;

        // Get package manager instance.
        PackageManager manager = context.getPackageManager();
        packageName = context.getPackageName();
        try {
            packageInfo = manager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            // Concatenating with an empty string turns the CharSequence label into a String.
            appLabel = "" + packageInfo.applicationInfo.loadLabel(manager);
            if (verbose) {
                Log.v(logTag, "init: " + getPackageName() +  " " + getVersionName() + " " + getVersionCode() + " " + getAppLabel());
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure packageInfo keeps its previous value, which is null before any successful
            // call, and the version fields keep their defaults: an empty name and code 0.
            Log.w(logTag, e);
        }
    }

    static Uri getProviderUri() {
        return providerUri;
    }

    public static PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getLogTag() {
        return logTag;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    static boolean isEnabled() {
        return enabled;
    }

    private static String getAppLabel() {
        return appLabel;
    }
}
