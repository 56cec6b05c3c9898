/*
 * Keeps per-name usage statistics in a database: how often an item was used, the total seconds its
 * sessions lasted, and which time and install-age milestones are still pending. Each milestone is
 * reported once through a Reporter callback. A single instance, created when the class loads,
 * lazily opens one DbAdapter. Callers pair startSession, which stamps a start time in temp, with
 * stopSession, which adds the elapsed seconds, bumps the count and advances the next and days
 * markers before writing the record back.
 */
package app.usage;

import android.content.Context;
import android.database.Cursor;

import app.logging.AppInfo;
import app.logging.RemoteLogger;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class UsageTracker {

    // The constructor reads firstInstallTime from AppInfo.getPackageInfo(), so AppInfo.init must
    // have succeeded before this class initializes.
    private static UsageTracker instance = new UsageTracker();
    private DbAdapter database;
    // Install time in milliseconds since the epoch; it is the base for the days markers and
    // daysSinceInstall.
    private long installTime;

    private UsageTracker() {
        // get the install time.
        installTime = AppInfo.getPackageInfo().firstInstallTime;
    }

    public static UsageTracker getInstance() {
        return instance;
    }

    // Returns an empty list when the cursor is null or has no rows.
    public List<UsageRecord> loadAll(Context context) {
        List<UsageRecord> records = new ArrayList<>();
        Cursor cursor = openDatabase(context).queryAll();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        records.add(new UsageRecord(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return records;
    }

    // Returns zero for a name that has no record.
    public long getCount(Context context, String name) {
        UsageRecord record = findRecord(context, name);
        return record == null ? 0 : record.item.count;
    }

    public void startSession(Context context, String name) {
        UsageRecord record = findRecord(context, name);
        if (record == null) {
            record = new UsageRecord();
            record.item.name = name;
            // set 1 hour waiting.
            record.item.next = 3600;
            // set 10 days after install date
            record.item.days = installTime + 864000000;
            // set start time;
            record.item.temp = System.currentTimeMillis();
            openDatabase(context).insertEntry(record);
        } else {
            // Only a next of 864000 is reset here. A next of 0, which stopSession sets after the
            // four-hour milestone, stays 0, so that milestone is not reported again.
            if (record.item.next == 864000) {
                // reset next condition to 1 hour.
                record.item.next = 3600;
            }
            // set start time;
            record.item.temp = System.currentTimeMillis();
            openDatabase(context).updateEntry(record);
        }
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose("JSUsages", "startSession " + name + " " + record);
        }
    }

    // The adapter is built once from the application context, so later calls with other contexts
    // reuse it.
    private DbAdapter openDatabase(Context context) {
        if (database == null) {
            database = new DbAdapter(context.getApplicationContext(), new UsageRecord());
        }
        return database;
    }

    public UsageRecord findRecord(Context context, String name) {
        // Matches on the name column through queryLike and uses only the first row.
        Cursor cursor = openDatabase(context).queryLike(UsageRecord.UsageColumn.name.name(), name);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new UsageRecord(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    // A new record starts at count 1 and is never reported. An existing one reports only when the
    // count reaches exactly 10 or 100, passing whole days since install.
    public UsageRecord incrementCount(Context context, String name, Reporter reporter) {
        UsageRecord record = findRecord(context, name);
        if (record == null) {
            record = new UsageRecord();
            record.item.name = name;
            record.item.count += 1;
            openDatabase(context).insertEntry(record);
        } else {
            record.item.count += 1;
            openDatabase(context).updateEntry(record);

            if (reporter != null) {
                if (record.item.count == 10) {
                    reporter.report("count", name + "_10", daysSinceInstall());
                } else if (record.item.count == 100) {
                    reporter.report("count", name + "_100", daysSinceInstall());
                }
            }

        }
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose("JSUsages", "setCount " + name + " " + record);
        }
        return record;
    }

    public void stopSession(Context context, String name, Reporter reporter) {
        UsageRecord record = findRecord(context, name);
        if (record != null) {
            record.item.count += 1;
            // elapsedSeconds gives 0 when temp is 0, so a stop without a matching start adds no
            // time. For example, with temp 1,000,000 and now 1,090,500 it adds 90 seconds.
            record.item.time += elapsedSeconds(record.item.temp);
            record.item.temp = 0;

            if (record.item.count == 10) {
                reporter.report("count", name + "_10", record.item.time);
            } else if (record.item.count == 100) {
                reporter.report("count", name + "_100", record.item.time);
            }

            // Time markers run 3600, 7200, 10800, 14400 and then 0, and only the 1h and 4h steps
            // report. Each stop advances at most one step: a total of 20000 seconds reports 1h and
            // sets 7200, and the next stop moves to 10800 with no further time.
            if (0 < record.item.next && record.item.next < record.item.time) {
                // report current and advance to the next marker.
                if (record.item.next == 3600) {
                    reporter.report("time", name + "_1h", record.item.count);
                    record.item.next = 7200;
                } else if (record.item.next == 7200) {
                    record.item.next = 10800;
                } else if (record.item.next == 10800) {
                    record.item.next = 14400;
                } else if (record.item.next == 14400) {
                    reporter.report("time", name + "_4h", record.item.count);
                    record.item.next = 0;
                }
            }

            // Day markers are install time plus 10, 20, 50 and 100 days in milliseconds, then 0,
            // and only 10d and 100d report. They advance one step per stop, just like the time
            // markers.
            if (0 < record.item.days && record.item.days < System.currentTimeMillis()) {
                // report current and advance to the next marker, counted from the install time.
                if (record.item.days == installTime + 864000000) {
                    reporter.report("days", name + "_10d", record.item.count);
                    record.item.days = installTime + 1728000000;
                } else if (record.item.days == installTime + 1728000000) {
                    // The L suffix is needed because these offsets exceed the int range.
                    record.item.days = installTime + 4320000000L;
                } else if (record.item.days == installTime + 4320000000L) {
                    record.item.days = installTime + 8640000000L;
                } else if (record.item.days == installTime + 8640000000L) {
                    reporter.report("days", name + "_100d", record.item.count);
                    record.item.days = 0;
                }
            }
            openDatabase(context).updateEntry(record);
        }
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose("JSUsages", "stopSession " + name + " " + record);
        }
    }

    public UsageRecord resetCount(Context context, String name) {
        UsageRecord record = findRecord(context, name);
        if (record != null) {
            record.item.count = 0;
            openDatabase(context).updateEntry(record);
        }
        return record;
    }

    private long elapsedSeconds(long start) {
        long now = System.currentTimeMillis();
        return (0 < start && start < now) ? (now - start) / 1000 : 0;
    }

    // Integer division floors to whole days, so 1.5 days gives 1.
    public long daysSinceInstall() {
        return (System.currentTimeMillis() - installTime) / 86400000L;
    }

    // The third value depends on the report: days since install or total seconds for count
    // reports, and the use count for time and days reports.
    public interface Reporter {
        void report(String what, String name, long count);
    }
}
