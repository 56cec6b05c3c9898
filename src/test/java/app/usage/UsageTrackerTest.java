/*
 * Checks that UsageTracker writes counters and session time to its database, reading the records
 * back through a separate DbAdapter. AppInfo.init runs before the tracker is fetched.
 */
package app.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import app.logging.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageTrackerTest {
    private static UsageRecord read(Context context, String name) {
        // A new adapter, so the values come from the database file.
        Cursor cursor = new DbAdapter(context, new UsageRecord()).queryLike("name", name);
        try {
            return new UsageRecord(cursor);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void countsAndSessionTimeArePersisted() {
        Context context = RuntimeEnvironment.getApplication();
        AppInfo.init(context, "test", false, false);
        UsageTracker tracker = UsageTracker.getInstance();
        tracker.incrementCount(context, "launch", null);
        tracker.incrementCount(context, "launch", null);

        tracker.startSession(context, "play");
        // The session started two hours ago.
        UsageRecord started = tracker.findRecord(context, "play");
        // temp holds the session start in milliseconds. Moving it back by 7200 * 1000 and saving
        // the record makes stopSession see two hours of session.
        started.item.temp -= 7200 * 1000L;
        new DbAdapter(context, new UsageRecord()).updateEntry(started);
        final List<String> reports = new ArrayList<>();
        tracker.stopSession(context, "play", (what, name, count) -> reports.add(what + ":" + name));

        assertEquals(2, read(context, "launch").item.count);
        UsageRecord play = read(context, "play");
        // time is kept in seconds: 7200 from the shifted start, plus up to a minute of real run
        // time.
        assertTrue(play.item.time >= 7200 && play.item.time < 7260);
        assertEquals(7200, play.item.next);
        // Once the elapsed time has been added, the record holds temp 0.
        assertEquals(0, play.item.temp);
        // The callback receives (what, name, count); two hours of play must produce a time report
        // named play_1h.
        assertTrue(reports.toString(), reports.contains("time:play_1h"));
        assertEquals(2, tracker.getCount(context, "launch"));
    }
}
