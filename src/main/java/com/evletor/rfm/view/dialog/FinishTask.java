/*
 * Runs on the main thread after a successful download step and hands the intent and download to
 * SwitchDialog.prepareItem.
 */
package com.evletor.rfm.view.dialog;

import app.task.BackgroundTask;

class FinishTask extends BackgroundTask {
	final DownloadTask downloadTask;
	
	FinishTask(DownloadTask downloadTask) {
		this.downloadTask = downloadTask;
	}
	
	@Override
	protected void execute() {
		downloadTask.dialog.prepareItem(downloadTask.intent, downloadTask
				.download);
	}
}
