package lib.common.widget;

import android.view.View;
import android.widget.ImageView;

import app.ui.PageStateListener;
import com.evletor.android.rfm.R;

/**
 * The progress overlay (a jsLayoutProgress view): shown while something loads, hidden when it is
 * ready. show(int) also sets the overlay image, the jsImageProgress view inside it.
 */
public class ProgressIndicator implements PageStateListener {
    private final View layout;
    private final ImageView image;

    /**
     * With hidden true the overlay starts hidden.
     */
    public ProgressIndicator(View layout, boolean hidden) {
        this.layout = layout;
        this.image = (ImageView) layout.findViewById(R.id.jsImageProgress);
        if (hidden) {
            hide();
        }
    }

    public void show() {
        layout.setVisibility(View.VISIBLE);
    }

    public void show(int drawable) {
        if (image != null) {
            image.setImageResource(drawable);
        }
        show();
    }

    public void hide() {
        layout.setVisibility(View.GONE);
    }

    public void setListener(View.OnClickListener listener) {
        layout.setOnClickListener(listener);
    }

    @Override
    public void onPageReady() {
        hide();
    }

    @Override
    public void onPageLoading() {
        show();
    }
}
