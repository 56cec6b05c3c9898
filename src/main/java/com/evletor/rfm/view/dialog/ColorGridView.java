/*
 * A BaseGridView subclass that provides the three standard view constructors and adds no behavior
 * of its own, so it can be named in layouts.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.util.AttributeSet;

import app.widget.BaseGridView;

public class ColorGridView extends BaseGridView {
    public ColorGridView(Context context) {
        super(context);
    }

    public ColorGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
