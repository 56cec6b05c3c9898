/*
 * Handles the OK button of the error alert built in DownloadTask by closing the SwitchDialog that
 * owns the failed download.
 */
package com.evletor.rfm.view.dialog;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	private final DownloadTask downloadTask;
	
	DismissClickListener(DownloadTask downloadTask) {
		this.downloadTask = downloadTask;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		downloadTask.dialog.dismiss();
	}
}
