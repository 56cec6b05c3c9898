/*
 * Inflates each layout file under src/main/res/layout in a context themed with AppTheme and
 * measures it at an exact width of 360dp, failing when a view reports any other width. Layouts
 * named in REMOTE are built through RemoteViews.apply, as a notification or widget would build
 * them. All other layouts go through LayoutInflater, with a FrameLayout as parent for their layout
 * params.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.evletor.android.rfm.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LayoutsTest {
    /** Shown through RemoteViews, so only remotable views may be in them. */
    private static final List<String> REMOTE = Arrays.asList("appwidget", "notification",
            "download_notification", "download_notification_big", "download_notification_item",
            "play_notification", "play_notification_big");

    /**
     * Every layout of src/main/res inflates and lays out on a 360dp-wide screen. activity_main is
     * left out: its drawer fragment needs the running MainActivity.
     */
    @Test
    public void everyLayoutInflatesAt360dp() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        FrameLayout parent = new FrameLayout(context);
        // Converts 360dp to pixels with the display density; the qualifiers give no density, so
        // Robolectric's default of 1.0 makes the width 360 pixels.
        int width = Math.round(360 * context.getResources().getDisplayMetrics().density);
        // The path is relative to the working directory, so the test must run from the module
        // directory; anywhere else list returns null and the loop throws.
        String[] files = new File("src/main/res/layout").list();
        for (String file : files) {
            String name = file.replace(".xml", "");
            if (name.equals("activity_main")) continue;
            // Maps the file name to the compiled layout id; getIdentifier returns 0 for a name
            // that has no resource.
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            View view = REMOTE.contains(name)
                    ? new RemoteViews(context.getPackageName(), id).apply(context, parent)
                    : LayoutInflater.from(context).inflate(id, parent, false);
            // Only the width is exact; the height is unspecified, so tall layouts still pass, and
            // the name in the assertion tells which layout failed.
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            assertEquals(name, width, view.getMeasuredWidth());
        }
    }
}
