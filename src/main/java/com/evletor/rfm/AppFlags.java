package com.evletor.rfm;

import android.content.Context;

/**
 * Shows the server state outside the app. Navigator.applyFlag calls this whenever the state
 * changes; the flag is the widgets' pending look.
 */
public class AppFlags {

    public static void apply(Context context, boolean checked) {
        WidgetProvider.updateAll(context, checked);
    }
}
