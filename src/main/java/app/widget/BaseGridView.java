package app.widget;

import android.content.Context;
import android.util.AttributeSet;

import app.base.ui.ExpandableGridView;

/**
 * Base of the app's grids; the three View constructors let subclasses be inflated from layout XML.
 */
public class BaseGridView extends ExpandableGridView {

    public BaseGridView(Context context) {
        super(context);
    }

    public BaseGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
