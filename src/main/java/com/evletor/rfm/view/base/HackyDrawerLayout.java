/*
 * Wraps the support-library DrawerLayout so that an exception thrown while it decides whether to
 * intercept a touch is logged remotely instead of propagating.
 */
package com.evletor.rfm.view.base;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.logging.RemoteLogger;

public class HackyDrawerLayout extends DrawerLayout {
    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false on failure means the drawer does not claim this gesture, so it stays
        // with the child views.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            RemoteLogger.error("HackyDrawerLayout", e);
            return false;
        }
    }
}
