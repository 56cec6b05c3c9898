/*
 * Bottom sheet asking yes or no. The constructor inflates R.layout.bottom_sheet, the setters style
 * the icon and the panel, and showMessage sets the text and binds both buttons. The buttons get
 * listeners only through showMessage. Each view lookup is null-checked, so a layout that lacks a
 * view just skips that step.
 */
package com.evletor.rfm.ui.sheet;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.android.rfm.R;

public class ConfirmSheet extends BottomSheetDialog {

    public ConfirmSheet(Context context) {

        super(context);
        setContentView(R.layout.bottom_sheet);
    }

    /**
     * resId is the image shown, and tint is applied over it as a color filter.
     */
    public void setIconAndTint(int resId, int tint) {

        ImageView imageYes = findViewById(R.id.imageYes);
        if (imageYes != null) {
            imageYes.setImageResource(resId);
            imageYes.setColorFilter(tint);
        }
    }

    public void setPanelColor(int bg) {

        View ln = findViewById(R.id.layout);
        if (ln != null) {
            ln.setBackgroundColor(bg);
        }
    }

    public void showMessage(int resid, final View.OnClickListener onYes, final View.OnClickListener onNo) {

        TextView textView = (TextView) findViewById(R.id.text);
        if (textView != null)
            textView.setText(resid);

        bindButtons(onYes, onNo) ;
    }

    public void showMessage(String message, final View.OnClickListener onYes, final View.OnClickListener onNo) {

        TextView textView = (TextView) findViewById(R.id.text);
        if (textView != null)
            textView.setText(message);

        bindButtons(onYes, onNo) ;
    }

    /**
     * A null callback still leaves a button that only dismisses the sheet. The callback runs
     * before dismiss, so it sees the sheet still open. Calling again replaces the earlier
     * listeners.
     */
    private void bindButtons(final View.OnClickListener onYes, final View.OnClickListener onNo) {

        View layYes = findViewById(R.id.layoutYes);
        if (layYes != null) {
            layYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (onYes != null) {
                        onYes.onClick(v);
                    }

                    dismiss();
                }
            });
        }

        View layNo = findViewById(R.id.layoutNo);
        if (layNo != null) {
            layNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (onNo != null) {
                        onNo.onClick(v);
                    }

                    dismiss();
                }
            });
        }
    }
}
