/*
 * Closes a DownloadTask's progress dialog on the main handler once its download attempt has ended,
 * whatever the outcome.
 */
package com.evletor.rfm.view.dialog;

import app.task.BackgroundTask;

class DismissProgressTask extends BackgroundTask {
	final DownloadTask downloadTask;
	
	DismissProgressTask(DownloadTask downloadTask) {
		this.downloadTask = downloadTask;
	}
	
	@Override
	protected void execute() {
		if (downloadTask.progressDialog.isShowing()) {
			downloadTask.progressDialog.dismiss();
		}
	}
}
