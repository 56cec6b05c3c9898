/*
 * Drives one stacked message row: it inflates the row view, colours it from the theme, fills
 * optional buttons and texts, and animates it between vertical offsets derived from its row index.
 * MessageBox supplies the index and row count through setIndex, and a Clipboard listener through
 * setListener; both must be set before dismissal. showThen marks the row busy, animates it in and
 * then runs a completion on its own thread. dismissLater clears the busy flag and the top-left
 * action, runs the hide animation on the main handler, then removes the row from its MessageBox
 * and clears the listener.
 */
package com.evletor.rfm.message;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.util.anim.SlideAnimation;
import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import lib.util.task.Callback;

import com.evletor.android.rfm.R;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.Item;

public class MessageView implements MessageActions {
    /**
     * The identity hash in hex tells rows apart in log output.
     */
    private final String logTag = "Message@" + Integer.toHexString(hashCode());
    private final Interpolator interpolator = new LinearInterpolator();
    private final MessageBox container;
    private final MainActivity context;
    private final float spacing;
    private final View rootView;
    private final View gaugeLayout;

    private int index;
    private MessageBox.Clipboard indexListener;
    /**
     * volatile, so a write here is visible to reads on any thread.
     */
    private volatile boolean busy;

    /**
     * Vertical offsets in pixels, set by setIndex; baseOffset also shrinks by one spacing on each
     * resetOffset.
     */
    private float baseOffset;
    private float topMargin;

    MessageView(MainActivity context, MessageBox owner, float itemHeight) {
        this.context = context;
        this.container = owner;
        this.spacing = itemHeight;
        // Inflated with attachToRoot false, so the caller must add getView to the container
        // itself.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.message, owner.getMessageContainer(), false);
        rootView.findViewById(R.id.layoutGaugeBack).setVisibility(View.VISIBLE);
        gaugeLayout = rootView.findViewById(R.id.layoutGauge);
        applyColors();
    }

    private void releaseIndex() {
        // index starts at 0 and is set to -1 here, so only the first call removes the row and
        // clears the listener, and later calls do nothing. indexListener must already be set.
        if (-1 < index) {
            index = -1;
            container.removeRow(this);
            indexListener.clear();
        }
    }

    public int getIndex() {
        return index;
    }

    public View getView() {
        return rootView;
    }

    public boolean isBusy() {
        return busy;
    }

    void clearBusy() {
        busy = false;
    }

    public void applyColors() {
        int color = ThemeColors.getInstance().getPrimaryColor(context);
        rootView.findViewById(R.id.layout).setBackgroundColor(color);
        ((TextView) rootView.findViewById(R.id.text1)).setTextColor(color);
        ((TextView) rootView.findViewById(R.id.text2)).setTextColor(color);
        gaugeLayout.setBackgroundColor(color);
    }

    @Override
    public String toString() {
        String margins = "";
        if (RemoteLogger.isActive()) {
            // Assumes the root's layout params are margin params, as setIndex also does.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            margins = " top=" + params.topMargin + " bottom=" + params.bottomMargin;
        }
        return "Message{" + index + " h=" + spacing + margins + "}";
    }

    void setListener(MessageBox.Clipboard listener) {
        this.indexListener = listener;
    }

    public void showAnimated(long duration, final Callback callback) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "show " + this);
        }
        Animation animation = new SlideAnimation(rootView, 0f, 0f, topMargin, baseOffset);
        // A zero or negative duration leaves the animation's default duration and interpolator in
        // place.
        if (0L < duration) {
            animation.setDuration(duration);
            animation.setInterpolator(interpolator);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (callback != null) callback.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootView.startAnimation(animation);
    }

    public MessageBox.Clipboard getListener() {
        return indexListener;
    }

    void setIndex(int index, int rowCount, boolean immediate) {
        this.index = index;
        // Example: spacing 100, index 2 and rowCount 3 give topMargin 1 - 300 = -299 and
        // baseOffset -300. Later rows start higher, and every row shares the same base offset.
        topMargin = 1.0F - (index + 1) * spacing;
        baseOffset = 0.0F - rowCount * spacing;
        // Only an immediate call moves the view now; otherwise the offsets are used by the next
        // show or hide animation.
        if (immediate) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            params.setMargins(0, (int) topMargin, 0, 0);
            rootView.requestLayout();
        }
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "setIndex " + this);
        }
    }

    public void setTopRightButton(int resId, View.OnClickListener listener) {
        makeImage(R.id.imageTopRight, resId, listener);
        rootView.findViewById(R.id.layoutTop).setVisibility(View.VISIBLE);
    }

    @Override
    public void addIconTabButton(Bitmap bitmap, String text, View.OnClickListener listener) {
        rootView.findViewById(R.id.layout2).setVisibility(View.VISIBLE);
        // Icon id 0 leaves the image as it is; the bitmap, when given, replaces it.
        ImageView imageView = makeImage(R.id.image2, 0, listener);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (text != null) {
            TextView textView = rootView.findViewById(R.id.text2);
            textView.setText(text);
        }
    }

    public void resetOffset(boolean animate) {
        // Rows already released (index -1) keep their offset.
        if (index < 0) return;
        if (animate) {
            Animation animation = new SlideAnimation(rootView, 0f, 0f, baseOffset, baseOffset - spacing);
            animation.setDuration(500);
            animation.setInterpolator(interpolator);
            rootView.startAnimation(animation);
        }
        // The offset moves by one spacing even without animation. For example, -300 becomes -400
        // with spacing 100, so the next hide starts from the new place.
        baseOffset -= spacing;
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "reset " + this);
        }
    }

    public void hideAnimated(long period, final Callback callback) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "hide " + this);
        }
        // Uses the same two offsets as showAnimated, in reverse order.
        Animation animation = new SlideAnimation(rootView, 0f, 0f, baseOffset, topMargin);
        if (0L < period) {
            animation.setDuration(period);
            animation.setInterpolator(interpolator);
            if (callback != null) {
                // Also runs the callback once the animation time plus a margin has passed.
                BackgroundTask runnable = new BackgroundTask() {
                    @Override
                    protected void execute() {
                        callback.run();
                    }
                };
                AppLauncher.getInstance().mainHandler.postDelayed(runnable, period + 500L);
            }
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (callback != null) callback.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootView.startAnimation(animation);
    }

    public void showThen(Completion doNext) {
        // busy stays true until clearBusy or dismissLater. The completion is not run when the
        // animation ends, but on a new thread started by DelayedCallback.
        busy = true;
        showAnimated(500L, new DelayedCallback(this, doNext));
    }

    public void dismissLater(long delay) {
        busy = false;
        // Queued on the main handler before the hide task, so the top-left action is removed
        // before the row starts hiding.
        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
            @Override
            protected void execute() {
                setCondition(null);
            }
        });
        BackgroundTask hideRunnable = new BackgroundTask() {
            @Override
            protected void execute() {
                // The hide callback can be reached from the animation end or from the delayed
                // task. So releaseIndex is posted back to the main handler, and its -1 guard makes
                // a second call do nothing.
                hideAnimated(500L, new Callback() {
                    @Override
                    public void run(Object... args) {
                        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                            @Override
                            protected void execute() {
                                releaseIndex();
                            }
                        });
                    }
                });
            }
        };
        // A zero or negative delay hides the row on the next turn of the main handler.
        if (0L < delay) {
            AppLauncher.getInstance().mainHandler.postDelayed(hideRunnable, delay);
        } else {
            AppLauncher.getInstance().mainHandler.post(hideRunnable);
        }
    }

    void setCondition(final Condition condition) {
        if (condition == null) {
            // With no condition, the top-left image stays visible but taps on it do nothing.
            setTopLeftButton(0, null);
        } else {
            setTopLeftButton(0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap dismisses the row at once only when the condition returns true;
                    // otherwise the row stays.
                    if (condition.check()) {
                        dismissLater(0L);
                    }
                }
            });
        }
    }

    public void setWeight(float weight) {
        // Zero width with a weight lets the parent LinearLayout size the gauge by its share of the
        // weights.
        gaugeLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
    }

    /**
     * resId selects the view and iconId the drawable, where 0 for iconId keeps the current
     * drawable. A null listener replaces any earlier one.
     */
    private ImageView makeImage(int resId, int iconId, View.OnClickListener listener) {
        ImageView imageView = rootView.findViewById(resId);
        imageView.setVisibility(View.VISIBLE);
        if (iconId != 0) {
            imageView.setImageResource(iconId);
        }
        imageView.setOnClickListener(listener);
        return imageView;
    }

    public void setTopLeftButton(int resId, View.OnClickListener listener) {
        makeImage(R.id.imageTopLeft, resId, listener);
        rootView.findViewById(R.id.layoutTop).setVisibility(View.VISIBLE);
    }

    @Override
    public void setText2(String text) {
        TextView textView = rootView.findViewById(R.id.textBottom);
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
    }

    @Override
    public void setEntry(Item entry) {
        // The entry's name becomes the bottom text, which is also made visible.
        setText2(entry.getName());
    }

    @Override
    public void addIconButton(Bitmap bitmap, String text, View.OnClickListener listener) {
        rootView.findViewById(R.id.layout1).setVisibility(View.VISIBLE);
        ImageView imageView = makeImage(R.id.image1, 0, listener);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (text != null) {
            TextView textView = rootView.findViewById(R.id.text1);
            textView.setText(text);
        }
    }

    /**
     * Checked when the top-left button is tapped; true dismisses the row.
     */
    interface Condition {
        boolean check();
    }

    /**
     * Run after showThen's show animation ends, on a separate thread.
     */
    interface Completion {
        void complete();
    }
}
