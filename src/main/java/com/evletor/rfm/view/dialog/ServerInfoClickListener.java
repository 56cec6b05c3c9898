/*
 * Opens the welcome dialog when the server label is tapped, and on dismissal lets
 * TextRefreshListener rewrite that label; context and textView are package-private for that
 * listener.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

class ServerInfoClickListener implements View.OnClickListener {
	final Context context;
	final TextView textView;

	ServerInfoClickListener(ServerDialog serverDialog, Context context, TextView textView) {
		this.context = context;
		this.textView = textView;
	}

	@Override
	public void onClick(final View v) {
		WelcomeDialog dialog = new WelcomeDialog(context);
		dialog.setOnDismissListener(new TextRefreshListener(this));
		dialog.show();
	}
}
