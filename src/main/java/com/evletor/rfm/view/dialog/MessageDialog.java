/*
 * Builds a title-less dialog from the message layout, with every optional slot filled on demand:
 * top and bottom button rows, two icon-and-label slots, and a bottom text line. Each button and
 * icon method goes through bindImage, which shows the ImageView, sets a drawable only for a
 * non-zero resource id and attaches the click listener. Callers change only the slots they need,
 * and the rest keep the layout's own state. The theme color is applied once in the constructor and
 * can be reapplied through refreshColor.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.message.MessageActions;

public class MessageDialog extends EventDialog implements MessageActions {

    public MessageDialog(Context context) {
        super(context);
        // The window feature must be requested before setContentView, so these two calls cannot
        // swap order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message);
        // Apply theme
        refreshColor();
    }

    /**
     * Update app theme color
     */
    @Override
    public void refreshColor() {
        // One primary color is used both as the background of the root layout and as the text
        // color of the two slot labels.
        int c = ThemeColors.getInstance().getPrimaryColor(getContext());
        findViewById(R.id.layout).setBackgroundColor(c);
        ((TextView) findViewById(R.id.text1)).setTextColor(c);
        ((TextView) findViewById(R.id.text2)).setTextColor(c);
    }

    /**
     * Makes the bottom row visible first, because an ImageView inside a hidden row would stay
     * hidden even after bindImage shows it.
     */
    public void showBottomButton2(int resId, View.OnClickListener listener) {
        findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
        bindImage(R.id.imageBottom2, resId, listener);
    }

    /**
     * Unlike the other bottom-row methods, this one does not change the visibility of the
     * layoutBottom row.
     */
    public void setBottomRightButton(int resId, View.OnClickListener listener) {
        bindImage(R.id.imageBottomRight, resId, listener);
    }

    public void setTopLeftButton(int resId, View.OnClickListener listener) {
        findViewById(R.id.layoutTop).setVisibility(View.VISIBLE);
        bindImage(R.id.imageTopLeft, resId, listener);
    }

    public void setTopRightButton(int resId, View.OnClickListener listener) {
        findViewById(R.id.layoutTop).setVisibility(View.VISIBLE);
        bindImage(R.id.imageTopRight, resId, listener);
    }

    @Override
    public void addIconTabButton(Bitmap bitmap, String label, View.OnClickListener listener) {
        findViewById(R.id.layout2).setVisibility(View.VISIBLE);
        if (null != label) {
            ((TextView) findViewById(R.id.text2)).setText(label);
        }
        ImageView imageView = bindImage(R.id.image2, 0, listener);
        if (null != bitmap) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns the bound view so that callers can also set a bitmap on it. A listener that is null
     * clears any earlier click handler.
     */
    private ImageView bindImage(int resId, int imageResId, View.OnClickListener listener) {
        ImageView imageView = (ImageView) findViewById(resId);
        imageView.setVisibility(View.VISIBLE);
        if (0 != imageResId) {
            imageView.setImageResource(imageResId);
        }
        imageView.setOnClickListener(listener);
        return imageView;
    }

    /**
     * Package-private wrapper that lets other dialog classes in this package set outside-touch
     * cancelling.
     */
    void setCancelOnOutsideTouch(boolean b) {
        setCanceledOnTouchOutside(b);
    }

    @Override
    public void setText2(String text) {
        TextView textView = (TextView) findViewById(R.id.textBottom);
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
    }

    @Override
    public void setEntry(Item entry) {
        setText2(entry.getName());
    }

    public void setBottomButton1(int resId, View.OnClickListener listener) {
        findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
        bindImage(R.id.imageBottom1, resId, listener);
    }

    @Override
    public void addIconButton(Bitmap bitmap, String label, View.OnClickListener listener) {
        findViewById(R.id.layout1).setVisibility(View.VISIBLE);
        if (null != label) {
            ((TextView) findViewById(R.id.text1)).setText(label);
        }
        ImageView imageView = bindImage(R.id.image1, 0, listener);
        if (null != bitmap) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Uses the same first slot as addIconButton, but takes a drawable resource id instead of a
     * bitmap.
     */
    public void setFirstImageResource(int resId, String label, View.OnClickListener listener) {
        findViewById(R.id.layout1).setVisibility(View.VISIBLE);
        if (null != label) {
            ((TextView) findViewById(R.id.text1)).setText(label);
        }
        bindImage(R.id.image1, resId, listener);
    }
}
