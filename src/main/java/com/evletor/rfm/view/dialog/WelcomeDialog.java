/*
 * Asks for a name: the edit field is filled in from SettingsManager, and either the keyboard's
 * Done action or a tap on image1 sends the typed text to saveNameAndDismiss. That method stores a
 * non-empty name, hides the soft keyboard and closes the dialog. The background follows the
 * theme's primary color, which refreshColor applies again.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.SettingsManager;

class WelcomeDialog extends EventDialog {

	WelcomeDialog(final Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_welcome);

		final EditText editText = (EditText) findViewById(R.id.editText);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_DONE: {
						final String name = v.getText().toString();
						saveNameAndDismiss(name);
						return true;
					}
				}
				// Other editor actions return false, so the default handling still runs for them.
				return false;
			}
		});
		editText.setText(SettingsManager.getInstance().getWelcomeText(context));

		findViewById(R.id.image1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = editText.getText().toString();
				saveNameAndDismiss(name);
			}
		});

		refreshColor();
	}

	private void saveNameAndDismiss(final String name) {
		// Empty input leaves the stored text as it was instead of saving a blank name.
		if (name != null && !name.isEmpty()) {
			SettingsManager.getInstance().setWelcomeText(getContext(), name);
		}

		// Runs before dismiss, because hideKeyboard needs the dialog's currently focused view.
		hideKeyboard();
		dismiss();
	}

	@Override
	public void refreshColor() {
		findViewById(R.id.layout).setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(getContext()));
	}

	private void hideKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		final View view = getCurrentFocus();
		// With no focused view there is no window token to hide the keyboard from, so nothing
		// happens.
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
