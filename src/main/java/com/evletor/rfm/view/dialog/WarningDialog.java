/*
 * Message dialog that ignores touches outside it, closes from its top-left button and shows a
 * warning icon at top right; showWarning sets the message and one image.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.evletor.android.rfm.R;

public class WarningDialog extends MessageDialog {

	public WarningDialog(final Context context) {
		super(context);

		setCancelOnOutsideTouch(false);

		setTopLeftButton(0, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismiss();
			}
		});

		setTopRightButton(R.drawable.ic_button_warning_w, null);
	}

	public void showWarning(final String warning, final int resid, final Bitmap icon) {
		setText2(warning);
		// A resid of 0 selects the bitmap icon; any other value is shown as an image resource.
		if (resid == 0) {
			addIconButton(icon, null, null);
		}
		else {
			setFirstImageResource(resid, null, null);
		}
	}
}
