/*
 * Two-button message dialog that records which bottom button closed it. isConfirmed is true only
 * after the second button and false after the first one or if no button was ever pressed.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.View;

public class ConfirmDialog extends MessageDialog {
    private boolean confirmed;

    public ConfirmDialog(Context context, int messageResId) {
        super(context);
        setCancelOnOutsideTouch(true);
        setBottomButton1(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = false;
                dismiss();
            }
        });
        showBottomButton2(messageResId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
