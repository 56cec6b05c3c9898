/*
 * Writes the multipart body of an upload request into the file named by "p", then refreshes the
 * storage index for that file. It reports an upload event at most once a minute for each handler
 * instance.
 */
package com.evletor.rfm.handler;

import android.content.Context;

import app.http.HttpUtil;
import app.logging.RemoteLogger;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.server.RequestInfo;
import com.evletor.rfm.server.StorageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class HandleUpload {
	private final String tag;
	/**
	 * Time of the last reported upload in milliseconds. Because it starts at 0, the first upload
	 * always reports.
	 */
	private long lastNotifyTime;
	
	public HandleUpload() {
		tag = "HandleUpload@" + Integer.toHexString(this.hashCode());
	}
	
    public void handle(final Context context, final RequestInfo request) {
		try {
			final String path = request.getParam("p");
			final File file = StorageManager.getInstance().resolveFile(context, path);
			// An unresolvable path and a file that cannot be opened both end in the
			// FileNotFoundException catch below, which only logs them.
			if (file == null)
				throw new FileNotFoundException(path);
			if (RemoteLogger.isActive())
				RemoteLogger.verbose(tag, "file: " + file);
			final FileOutputStream stream = new FileOutputStream(file);
			try {
				HttpUtil.parseMultipart(request.getEntity2(), stream);
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					RemoteLogger.verbose(tag, e);
				}
			}
			if (RemoteLogger.isActive())
				RemoteLogger.verbose(tag, "done: " + file);
			StorageManager.getInstance().updateFileIndex(context, file);
			
			final long nt = System.currentTimeMillis();
			// Example: uploads at 0 s, 30 s and 61 s report at 0 s and 61 s only, because 30 s
			// falls inside the 60 000 ms window.
			if (60 * 1000 < nt - lastNotifyTime) {
				lastNotifyTime = nt;
				PromptManager.getInstance().trackEvent("file", "upload", null, null);
			}
		} catch (FileNotFoundException e) {
			RemoteLogger.verbose(tag, e);
		}
	}
}
