/*
 * Reads or stores the playback position of a media file named by "p". Without a "b" parameter it
 * answers with the JSON {"play":{"bookmark":n}}. With one, it passes the value to the storage
 * layer and sends no response. Requests on a shared session always read 0 and cannot store
 * anything.
 */
package com.evletor.rfm.handler;

import android.content.Context;
import android.util.JsonWriter;

import app.http.HttpUtil;
import app.logging.RemoteLogger;
import com.evletor.media.MediaScanner;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.server.AuthManager;
import com.evletor.rfm.server.RequestInfo;
import com.evletor.rfm.server.StorageManager;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class HandleReplay {
	private final String tag;
	
	public HandleReplay() {
		tag = "HandleReplay@" + Integer.toHexString(this.hashCode());
	}
	
	public void handle(final Context context, final RequestInfo request) {
		final boolean shared = AuthManager.getInstance().isShared(request);
		final String bookmark = request.getParam("b");
		final File file = StorageManager.getInstance().resolveFile(context, request.getParam("p"));
		final String mimeType = MimeTypes.getMimeTypeOfFile(context, file);
		final long fileId = MediaScanner.FileStore.idForFile(context, file);

		if (RemoteLogger.isActive())
			RemoteLogger.verbose(tag, "handle: " + shared + " " + fileId + " " + mimeType + " " + bookmark + " " + file);
		// Nothing is read or written, and no response is produced, unless the path resolved to an
		// existing file that the media index knows (an id above zero).
		if (file != null && file.exists() && 0 < fileId) {
			if (bookmark == null) {
				// Stays 0 for shared sessions, so they always see playback starting from the
				// beginning.
				double value = 0;
				if (!shared) {
					final String media = MimeTypes.normalizeMimeType(mimeType);
					value = StorageManager.getInstance().getMediaMetric(context, media, fileId);
					if (RemoteLogger.isActive())
						RemoteLogger.verbose(tag, "get bookmark: bookmark=" + value + " " + file);
				}
				sendBookmark(request, value);
			} else if (!shared) {
				// The bookmark is parsed as a double and truncated toward zero, so "12.9" becomes
				// 12. Text that is not a number throws NumberFormatException.
				final long value = (long)Double.parseDouble(bookmark);
				final String media = MimeTypes.normalizeMimeType(mimeType);
				final int result = StorageManager.getInstance().countMediaRange(context, media, fileId, value);
				if (RemoteLogger.isActive())
					RemoteLogger.verbose(tag, "set bookmark: rows=" + result + " bookmark=" + value + " " + file);
			}
		}
	}

	/**
	 * Serialises the value as one nested object, pretty-printed only while remote logging is
	 * active. A write failure is logged and rethrown. The writer is closed on every path, which
	 * flushes its buffered text into the stream before the stream is read.
	 */
	@SneakyThrows
	private void sendBookmark(final RequestInfo request, final double value) {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		final JsonWriter writer = new JsonWriter(new OutputStreamWriter(stream, "UTF-8"));
		writer.setIndent(RemoteLogger.isActive() ? "    " : "");
		try {
			writer.beginObject();
			writer.name("play");
			writer.beginObject();
			writer.name("bookmark").value(value);
			writer.endObject();
			writer.endObject();
		} catch (Exception e) {
			RemoteLogger.error("HandleReplay", e);
			throw e;
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
				RemoteLogger.warn(tag, e);
			}
		}
		// The JSON text goes through IntentActions.decodeIfEnabled before it is served, the same
		// step Report.toJson applies.
		final String resultText = IntentActions.decodeIfEnabled(stream.toString());
		HttpUtil.serveString(request.getHttpContext(), request.getResponse(), resultText,
				"application/json", "UTF-8");
	}
}
