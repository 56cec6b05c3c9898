/*
 * Only while remote logging is active, a long click on the network menu layout opens a test dialog
 * that reads from the main activity's storage fragment.
 */
package com.evletor.rfm;

import android.view.View;

import app.logging.RemoteLogger;

import com.evletor.android.rfm.R;
import com.evletor.rfm.view.dialog.TestDialog;

/**
 * Bind long click event to the network menu
 */
public class NetworkMenuBinder {
    public NetworkMenuBinder(View view, final MainActivity activity) {
        if (RemoteLogger.isActive()) {
            view.findViewById(R.id.layoutMenuNetwork).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // show test dialog
                    TestDialog dialog = new TestDialog(activity);
                    dialog.setSource(activity.getStorageFragment());
                    dialog.show();
                    // Returning false leaves the long click unconsumed, so other long-press
                    // handling on the view may still run.
                    return false;
                }// onLongClick
            });// setOnLongClickListener
        }// if
    }// constructor


}
