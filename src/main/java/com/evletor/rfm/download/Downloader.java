package com.evletor.rfm.download;

import android.content.Context;

import app.util.FileUtils;

import com.evletor.media.MediaScanner;
import com.evletor.rfm.server.StorageManager;

import app.logging.RemoteLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class Downloader
{


	/**
	 * Per-instance tag that separates the log lines of concurrent requests.
	 */
	private final String logTag = "Request@" + Integer.toHexString(hashCode());

	/**
	 * Download a file and save it.
	 * @param download The download data.
	 * @param completed Whether the response body is saved to the file.
	 * @return false if the response code is neither 200 nor 206.
	 * @throws IOException If an I/O error occurs.
	 */
	public boolean download(Context context, Download download, boolean completed) throws IOException
	{
		boolean ok = true;
		Download.DownloadInfo data = download.info;
		if(RemoteLogger.isActive()) {
			RemoteLogger.verbose(logTag, "request: " + data + " " + completed);
		}

		// Create connection
		download.connection = (HttpURLConnection)new URL(data.url).openConnection();

		// Resume?
		if(0 < data.bytes && data.bytes < data.size) {
			// Resumes only a partly written file; with bytes at 0, or at or above size, the whole
			// body is requested.
			download.connection.setRequestProperty("Range", "bytes=" + data.bytes + "-");
		}

		download.connection.setRequestMethod("GET");
		download.connection.setInstanceFollowRedirects(true);
		download.connection.connect();

		try {
			data.contentType = download.connection.getContentType();
			// A stored size is kept; otherwise Content-Length is used, which is -1 when the server
			// sends none.
			if(data.size < 1)
				data.size = download.connection.getContentLength();

			if(RemoteLogger.isActive()) {
				RemoteLogger.verbose(logTag, "response: " + download.connection.getResponseCode() + " " + download.connection.getResponseMessage() + " " + data.size);

				// Log all headers.
				int i = 0;
				while(true) {
					final String key = download.connection.getHeaderFieldKey(i);
					final String val = download.connection.getHeaderField(i++);
					if(null == val) break;
					RemoteLogger.verbose(logTag, "header: " + key + "=" + val);

					// Overwrite initial content size.
					if("Content-Length".equalsIgnoreCase(key)) {
						try {
							final long size = Long.parseLong(val);
							if(Integer.MAX_VALUE < size)
								data.size = size;
						}
						catch (NumberFormatException e) {
							// Ignore
							e.printStackTrace();
						}
					}
				}
				RemoteLogger.verbose(logTag, "data: " + data);
			}

			final int responseCode = download.connection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {

				// With size unknown or 0, or completed false, nothing is written and the call
				// still returns true.
				if(completed && 0 < data.size) {

					// Save file?
					File file = resolveFile(getDirectory(data), data.fileName);
					// A 200 response carries the whole body, so writing starts again at the beginning.
					if(responseCode == HttpURLConnection.HTTP_OK)
						data.bytes = 0;
					// resolveFile throws if fileName leads out of the folder, for example "../x".
					copyStream(data, new BufferedInputStream(download.connection.getInputStream()), new RandomAccessFile(file, "rw"));
					data.completed = true;

					// Scan and send to tab to show.
					MediaScanner.scanFileList(context, Arrays.asList(file), true, null);
					switch (data.folder) {
					case VIDEO:
						StorageManager.getInstance().getVideos().refresh(context, true);
						break;
					case AUDIO:
						StorageManager.getInstance().getAudios().refresh(context, true);
						break;
					case IMAGE:
						StorageManager.getInstance().getImages().refresh(context, true);
						break;
					// DOCUMENT and any other section refresh the documents list.
					default:
						StorageManager.getInstance().getDocuments().refresh(context, true);
					}


					// Send to file monitor.
					StorageManager.getInstance().getHistory().addFile(context, file);
				}
			}
			else {
				ok = false;
			}

		} finally {
			// Closes and clears the connection after exceptions and after any response code.
			download.disconnect();
		}

		return ok;
	}

	/**
	 * Resolves a file name inside a folder.
	 * @throws IOException If the name leads outside of the folder.
	 */
	private static File resolveFile(File dir, String name) throws IOException
	{
		File file = new File(dir, name);
		String base = (null == dir ? new File("") : dir).getCanonicalPath();
		if(!base.endsWith(File.separator))
			base += File.separator;
		if(!file.getCanonicalPath().startsWith(base))
			throw new IOException("File name outside of folder: " + name);
		return file;
	}

	public static File getDirectory(Download.DownloadInfo info)
	{
		switch (info.folder) {
		case VIDEO:		return FileUtils.moviesDir;
		case AUDIO:		return FileUtils.musicDir;
		case IMAGE:		return FileUtils.picturesDir;
		case DOCUMENT:	return FileUtils.documentsDir;
		// loadDownloads measures a resumed file in this same folder.
		default:		return FileUtils.downloadsDir;
		}
	}

	/**
	 * Copy from an InputStream to an RandomAccessFile.
	 * @param input The input stream.
	 * @param output The file destination.
	 * @throws IOException If an I/O error occurs.
	 */
	private void copyStream(Download.DownloadInfo down, InputStream input, RandomAccessFile output) throws IOException
	{
		try {
			byte[] buffer = new byte[8192];
			int length;

			// Skip downloaded bytes if resumed.
			if(0 < down.bytes) {
				// Writing continues at the stored offset, keeping the part already on disk.
				output.seek(down.bytes);
			}

			// The start time is reset on every call, including resumes.
			down.startedMillis = System.currentTimeMillis();
			// Stops at size or at end of stream; size must be above 0 because it divides the
			// percent.
			while (down.bytes < down.size) {
				length = input.read(buffer);
				if(length < 0)
					break;		// EOF.
				output.write(buffer, 0, length);
				down.bytes += length;
				down.percent = (int)((float)down.bytes*100/down.size);
			}
		}
		finally {
			// Stop time and percent are recorded even when reading throws.
			down.stoppedMillis = System.currentTimeMillis();
			down.percent = (int)((float)down.bytes*100/down.size);

			try {
				// Close failures are ignored, so the other stream still closes and an exception
				// from the copy is not replaced.
				output.close();
			} catch (IOException e) { /* Ignore */ }
			try {
				input.close();
			} catch (IOException e) { /* Ignore */ }
		}
	}

}
