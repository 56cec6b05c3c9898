/*
 * When the welcome dialog is dismissed, reloads the welcome text from SettingsManager into the
 * label held by its ServerInfoClickListener.
 */
package com.evletor.rfm.view.dialog;

import android.content.DialogInterface;

import com.evletor.rfm.item.SettingsManager;

class TextRefreshListener implements DialogInterface.OnDismissListener {
	private final ServerInfoClickListener listener;

	TextRefreshListener(ServerInfoClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		listener.textView.setText(SettingsManager.getInstance().getWelcomeText(listener.context));
	}
}
