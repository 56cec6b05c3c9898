/*
 * Dialog that appends the "text" extra of each debug broadcast to a text view; it has no theme
 * color to refresh.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.TextView;

import com.evletor.android.rfm.R;

public class DebugDialog extends EventDialog {
    private final TextView textView;

    DebugDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_debug);
        textView = (TextView) findViewById(R.id.text);
    }

    @Override
    public void onDebugEvent(Intent intent) {
        // Each entry is prefixed with a newline, so the text starts with a line break and each
        // event lands on its own line.
        textView.append("\n" + intent.getStringExtra("text"));
    }

    public TextView getTextView() {
        return textView;
    }

    @Override
    public void refreshColor() {
        // Do nothing
    }
}
