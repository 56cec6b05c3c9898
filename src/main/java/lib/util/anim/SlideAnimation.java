package lib.util.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view by animating its left and top margins, so the view stays where the slide ends.
 * The view's layout params must be MarginLayoutParams.
 */
public class SlideAnimation extends Animation {
    private final View target;
    private final float fromX;
    private final float toX;
    private final float fromY;
    private final float toY;

    public SlideAnimation(View target, float fromX, float toX, float fromY, float toY) {
        this.target = target;
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        params.leftMargin = (int) (fromX + (toX - fromX) * interpolatedTime);
        params.topMargin = (int) (fromY + (toY - fromY) * interpolatedTime);
        target.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
