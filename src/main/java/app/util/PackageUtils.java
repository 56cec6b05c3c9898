/*
 * Helpers around the Android PackageManager. They read labels, icons, APK sizes and the system
 * flag from package records, list installed apps with optional filters, and launch activities such
 * as an app's settings page or a store page. The label, icon, size and system-flag helpers accept
 * a null record and return an empty string, null, 0 or false instead of throwing.
 * listInstalledApps wraps each match in an InstalledApp, which loads its label and size lazily,
 * and can tally system and user packages into an AppScanCounts.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import app.logging.RemoteLogger;
import app.resources.StringResources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PackageUtils {
    public static Intent getLaunchIntent(Context context, ApplicationInfo applicationInfo) {
        // PackageManager returns null when the package has no launchable activity;
        // startActivityIfResolvable accepts that null.
        return context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName);
    }

    /**
     * Returns true only if the intent is non-null, resolves to an activity and starts without
     * ActivityNotFoundException. The resolve check avoids the exception in the usual case, and the
     * catch covers a start that still fails.
     */
    public static boolean startActivityIfResolvable(Context context, Intent intent) {
        boolean started = false;
        if (intent != null) {
            final boolean canBeResolved = intent.resolveActivity(context.getPackageManager()) != null;
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose("JSApplicationInfo", "run " + canBeResolved + " " + intent);
            }
            if (canBeResolved) {
                try {
                    context.startActivity(intent);
                    started = true;
                } catch (ActivityNotFoundException e) {
                    RemoteLogger.error("JSApplicationInfo", e);
                    started = false;
                }
            }
        }
        return started;
    }

    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        // Tests only the FLAG_SYSTEM bit, so any flags value with that bit set gives true whatever
        // other bits are present.
        return applicationInfo != null ?
                ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) : false;
    }

    public static Intent getAppSettingsIntent(String packageName) {
        // Targets the system details screen of one package through a "package:" data URI followed
        // by its name.
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(Uri.parse("package:" + packageName));
        return settingsIntent;
    }

    public static boolean isSystemApp(PackageInfo info) {
        return info != null ? isSystemApp(info.applicationInfo) : false;
    }

    public static String getAppLabel(PackageManager packageManager, ApplicationInfo applicationInfo) {
        return applicationInfo != null ? applicationInfo.loadLabel(packageManager).toString() : "";
    }

    public static String getAppLabel(PackageManager packageManager, PackageInfo info) {
        return info != null ? getAppLabel(packageManager, info.applicationInfo) : "";
    }

    public static String getAppLabel(Context context, PackageInfo info) {
        return getAppLabel(context.getPackageManager(), info);
    }

    public static long getApkSize(ApplicationInfo applicationInfo) {
        // Returns the size in bytes of the file at publicSourceDir; File.length yields 0 when that
        // file does not exist.
        return applicationInfo != null ? new File(applicationInfo.publicSourceDir).length() : 0;
    }

    public static long getApkSize(PackageInfo info) {
        return info != null ? getApkSize(info.applicationInfo) : 0;
    }

    public static Drawable getAppIcon(PackageManager packageManager, ApplicationInfo applicationInfo) {
        return applicationInfo != null ? applicationInfo.loadIcon(packageManager) : null;
    }

    public static Drawable getAppIcon(PackageManager packageManager, PackageInfo info) {
        return info != null ? getAppIcon(packageManager, info.applicationInfo) : null;
    }

    public static Drawable getAppIcon(Context context, PackageInfo info) {
        return getAppIcon(context.getPackageManager(), info);
    }

    public static List<ApplicationInfo> getInstalledApplications2(Context context) {
        return context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
    }

    public static List<InstalledApp> listInstalledApps(Context context, boolean withSystem) {
        // Applies no time filter and keeps no counts.
        return listInstalledApps(context, withSystem, 0, null);
    }

    /**
     * Keeps a package when minTimestamp is 0 or strictly below its lastUpdateTime, and when it is
     * not a system app unless withSystem is set. For example, with minTimestamp 500 a package
     * updated at 500 is skipped and one updated at 501 is kept. Counts, when given, grow for every
     * package whose PackageInfo was found, whether filtered out or not, and are never reset, so
     * reusing one object sums several scans.
     */
    public static List<InstalledApp> listInstalledApps(Context context, boolean withSystem, long minTimestamp,
                                                       AppScanCounts counts) {
        final List<ApplicationInfo> packages = getInstalledApplications2(context);
        try {
            final PackageManager packageManager = context.getPackageManager();
            final List<InstalledApp> list = new ArrayList<>();
            for (ApplicationInfo packageInfo : packages) {
                try {
                    PackageInfo pkgInfo = packageManager.getPackageInfo(packageInfo.packageName, 0);
                    boolean add = minTimestamp == 0 || minTimestamp < pkgInfo.lastUpdateTime;
                    if (add) {
                        add = withSystem || !isSystemApp(packageInfo);
                    }
                    if (add) {
                        list.add(new InstalledApp(context, pkgInfo));
                    }
                    if (counts != null) {
                        if (isSystemApp(packageInfo)) {
                            counts.systemCount++;
                        } else {
                            counts.userCount++;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that cannot be looked up is logged and left out of both the list
                    // and the counts.
                    RemoteLogger.warn("JSApplicationInfo", e);
                }
            }
            return list;
        } finally {
            // Clears the list returned by getInstalledApplications2 once the scan ends, whether or
            // not it threw.
            packages.clear();
        }
    }

    /**
     * Open store app page
     */
    public static boolean openMarketPage(Context context, String packageName) {
        if (openStoreLink(context, packageName, context.getString(StringResources.href_market))) {
            return true;
        }
        return openStoreLink(context, packageName, context.getString(StringResources.href_store));
    }

    public static boolean openStoreLink(Context context, String packageName, String href) {
        // The URI is href with the package name appended as is, so href must end where the name
        // belongs.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(href + packageName));

        // Both branches open the page with no history in a new task, which allows several tasks.
        // From API 21 the page opens as a new document; earlier versions use CLEAR_WHEN_TASK_RESET
        // instead.
        if (DeviceInfo.isApi21OrLater()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                RemoteLogger.warn("JSApplicationInfo", e);
            }
        }
        return false;
    }

    /**
     * Wraps one PackageInfo and computes its label and APK size on first request, then caches
     * them.
     */
    public static class InstalledApp {
        public final PackageInfo packageInfo;
        private String label;
        /**
         * -1 marks a size not yet loaded. toString prints this field as it stands, so it shows -1
         * until getSize has run.
         */
        private long size = -1;
        private final Context context;

        public InstalledApp(Context context, PackageInfo packageInfo) {
            this.context = context;
            this.packageInfo = packageInfo;
        }

        public String getLabel() {
            // Loaded on the first call and reused afterwards, so each InstalledApp looks up its
            // label at most once unless that lookup returns null.
            if (label == null) {
                label = getAppLabel(context, packageInfo);
            }
            return label;
        }

        public long getSize() {
            if (size == -1) {
                size = getApkSize(packageInfo);
            }
            return size;
        }

        @Override
        public String toString() {
            return "Info{" +
                    "name='" + packageInfo.packageName + '\'' +
                    " size=" + size +
                    " source=" + packageInfo.applicationInfo.publicSourceDir +
                    " system" + isSystemApp(packageInfo) +
                    '}';
        }
    }

    /**
     * Tally filled by listInstalledApps; both fields start at 0 and are only ever incremented
     * there.
     */
    public static class AppScanCounts {
        public int systemCount, userCount;
    }
}
