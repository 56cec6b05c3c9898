/*
 * Runs one touch sequence through a four-state machine that is updated on every event. A down from
 * RELEASED or UNDEFINED gives TOUCHED, any move after that gives DRAGGING, and an up calls back
 * unless the state is DRAGGING, then always resets to RELEASED. The listener never consumes
 * events.
 */
package com.evletor.rfm.preview;

import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a tap on release unless the touch turned into a drag.
 */
public class TouchListener implements View.OnTouchListener {
    private TouchState state = TouchState.RELEASED;
    /**
     * May be null, in which case taps are tracked but not reported.
     */
    private final TouchCallback callback;

    TouchListener(final TouchCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        final int action = event.getAction();
        // getAction() is not masked, so pointer events that carry an index, such as a second
        // finger going down, fall into the default branch.
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A down that follows neither a release nor an interrupted sequence marks it UNDEFINED.
                switch (state) {
                    case RELEASED:
                    case UNDEFINED:
                        state = TouchState.TOUCHED;
                        break;
                    default:
                        state = TouchState.UNDEFINED;
                }
                break;
            }
            // There is no distance threshold, so one move between down and up already suppresses
            // the tap. For example, DOWN, MOVE, UP gives TOUCHED, DRAGGING, then RELEASED with no
            // callback.
            case MotionEvent.ACTION_MOVE: {
                switch (state) {
                    case TOUCHED:
                    case DRAGGING:
                    case UNDEFINED:
                        state = TouchState.DRAGGING;
                        break;
                    case RELEASED:
                        state = TouchState.UNDEFINED;
                        break;
                }
                break;
            }
            // DOWN then UP gives TOUCHED and one callback, and DRAGGING is the only state that
            // skips it.
            case MotionEvent.ACTION_UP: {
                switch (state) {
                    case TOUCHED:
                    case UNDEFINED:
                    case RELEASED:
                        if (callback != null) {
                            callback.onTap(view, event);
                        }
                        break;
                }
                state = TouchState.RELEASED;
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            default: {
                // A cancel only marks UNDEFINED; a later up still reports a tap unless a move follows.
                state = TouchState.UNDEFINED;
            }
        }
        // Returning false leaves every event to the view's own touch handling too.
        return false;
    }

    public interface TouchCallback {
        void onTap(View view, MotionEvent event);
    }

    public enum TouchState {
        UNDEFINED, RELEASED, TOUCHED, DRAGGING
    }
}
