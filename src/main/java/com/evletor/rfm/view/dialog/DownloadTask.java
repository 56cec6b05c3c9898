/*
 * Runs the download step off the main thread and reports back through the main handler.
 * downloadInBackground starts it on a new thread. On success execute posts FinishTask, which fills
 * the dialog through prepareItem. Otherwise it tracks a cloud error event and shows an alert whose
 * OK button closes the SwitchDialog. DismissProgressTask closes the progress dialog it receives in
 * either case.
 */
package com.evletor.rfm.view.dialog;

import android.app.AlertDialog;
import android.content.Intent;

import com.evletor.android.rfm.R;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.download.Download;
import com.evletor.rfm.download.Downloader;
import com.evletor.rfm.prompts.PromptManager;
import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import android.app.ProgressDialog;

import java.io.IOException;

class DownloadTask extends BackgroundTask {
	final SwitchDialog dialog;
	final Download     download;
	final Intent       intent;
	final ProgressDialog progressDialog;
	
	DownloadTask(final SwitchDialog dialog, final
	Download download,
	              final
	              Intent intent,
	              final
	              ProgressDialog
			              progressDialog) {
		this.dialog = dialog;
		this.download = download;
		this.intent = intent;
		this.progressDialog = progressDialog;
	}
	
	@Override
	protected void execute() {
		boolean downloaded = false;
		try {
			// With forceAudio set, the download call is skipped and the step counts as a success.
			if (SwitchDialog.forceAudio || new Downloader().download(dialog
					                                                         .getContext(), download, false)) {
				// This is posted to the same handler before DismissProgressTask, so prepareItem
				// runs before the progress dialog closes.
				AppLauncher.getInstance().mainHandler.post(new
						                                           FinishTask(this));
				downloaded = true;
			}
		} catch (final IOException e) {
			RemoteLogger.error("Download", e);
		} finally {
			// the progress dialog is dismissed on every path
			AppLauncher.getInstance().mainHandler.post(new
					                                           DismissProgressTask(this));
		}
		// Success returns here; an IOException or a false result falls through to the error
		// report.
		if (downloaded) {
			return;
		}
		
		// With no data both parts are empty, so the label reads "cloud_error=//" followed by the
		// content type.
		final String shost =
				intent.getData() == null ? "" : intent
						.getData().getScheme();
		final String lhost =
				intent.getData() == null ? "" : intent
						.getData().getHost();
		PromptManager.getInstance().trackEvent("cloud", "error", "cloud_error=" + shost
				+ "/" + lhost + "/" + download.info
				.contentType, null);
		
		final AlertDialog.Builder builder = new
				AlertDialog.Builder(dialog.getContext());
		builder.setCancelable(false);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle(R.string
				                 .error_message_title);
		builder.setMessage(R.string
				                   .media_route_status_not_available);
		builder.setPositiveButton(R.string.ok,
		                          new DismissClickListener(this));
		// This runs on the worker thread, and a dialog needs the main looper, so it is shown
		// from the main handler.
		AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
			@Override
			protected void execute() {
				builder.create().show();
			}
		});
	}
}
