/*
 * A ViewPager whose paging can be switched off with setLocked. While locked it neither intercepts
 * nor handles touches; while unlocked, an exception from the base interception is logged remotely
 * and treated as no intercept.
 */
package com.evletor.rfm.view.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.logging.RemoteLogger;

public class HackyViewPager extends ViewPager {
    /**
     * False by default, so the pager swipes normally until setLocked(true) is called.
     */
    private boolean locked = false;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!locked) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (Exception e) {
                RemoteLogger.error("HackyViewPager", e);
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The short-circuit keeps a locked pager from reaching the base handler, so the touch is
        // reported as not consumed.
        return !locked && super.onTouchEvent(event);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
