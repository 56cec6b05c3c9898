/*
 * Shows a fixed intro layout with no title bar and a single OK button.
 */
package com.evletor.rfm.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.evletor.android.rfm.R;

public class IntroDialog extends Dialog {

    public IntroDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_intro);
    }

    /**
     * The dialog closes before the caller's listener runs, so the listener sees it already
     * dismissed; until this is called, the OK button has no click handler.
     */
    public void setOnOkClickListener(final View.OnClickListener listener) {
        ((Button) this.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntroDialog.this.dismiss();
                listener.onClick(v);
            }
        });
    }

}
