/*
 * A BaseGridView subclass with the three standard View constructors, each passing its arguments
 * straight to the superclass, so it adds no behaviour of its own.
 */
package com.evletor.rfm.view.storage;

import android.content.Context;
import android.util.AttributeSet;

import app.widget.BaseGridView;

public class HomeGridView extends BaseGridView {
    public HomeGridView(Context context) {
        super(context);
    }

    public HomeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
