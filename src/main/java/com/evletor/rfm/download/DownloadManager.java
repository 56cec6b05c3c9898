package com.evletor.rfm.download;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.SparseArray;

import app.usage.DbAdapter;

import app.task.BackgroundTask;
import app.task.ClipCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manage downloads and database access.
 */
public class DownloadManager
{
	/**
	 * Eager singleton; every caller shares the lists, the samples and the database.
	 */
	private static DownloadManager instance = new DownloadManager();
	
	private DbAdapter 				database;

	private final List<Download>		downloads		= new ArrayList<Download>();
	/**
	 * Keyed by info.tag and kept in step with downloads; add, remove and loading change both.
	 */
	private final SparseArray<Download>	downloadsById	= new SparseArray<Download>();		// As a map

	private final List<SpeedSample>		speedSamples	= new ArrayList<SpeedSample>();

	private DownloadManager()
	{
		// Singleton
	}

	public static DownloadManager getInstance()
	{
		return instance;
	}

	public List<Download> getDownloads() {
		return downloads;
	}

	public int getCompletedCount()
	{
		int count = 0;
		for ( Download download : downloads ) {
			if(download.info.completed)
				count++;
		}
		return count;
	}

	// A download can be completed, but not fully downloaded and vice versa.
	public int getFullyDownloadedCount()
	{
		int count = 0;
		for ( Download download : downloads ) {
			// Also counts an entry whose bytes and size are both 0.
			if(download.info.bytes == download.info.size)
				count++;
		}
		return count;
	}

	public long getDownloadedBytes()
	{
		long count = 0;
		for ( Download download : downloads ) {
			count += download.info.bytes;
		}
		return count;
	}

	public long getTotalSize()
	{
		long size = 0;
		for ( Download download : downloads ) {
			size += download.info.size;
		}
		return size;
	}

	/** @return Incomplete + error. */
	public int getFailedCount()
	{
		int count = 0;
		for ( Download download : downloads ) {
			if(download.info.failed && !download.info.completed)
				count++;
		}
		return count;
	}

	public void clear()
	{
		// With database null, the next start() acts as a first start and reloads from the
		// database.
		database = null;
		downloadsById.clear();
		downloads.clear();
		speedSamples.clear();
	}

	private DbAdapter getDatabase(Context context)
	{
		if(null == database) {
			database = new DbAdapter(context.getApplicationContext(), new Download(), true);
		}
		return database;
	}

	public void update(Context context, Download download)
	{
		// Only downloads already known by tag are written; unknown ones are ignored.
		if(null != downloadsById.get(download.info.tag)) {
			getDatabase(context).updateEntry(download);
		}
	}


	/**
	 * Loads the stored downloads once in a background thread.
	 *
	 * @param context	Current context.
	 * @param intent	Optional intent of a user action. May be {@code null}.
	 * @param callback	Called after download list loaded.
	 */
	public void start(final Context context, final Intent intent, final ClipCallback callback)
	{
		// First start?
		if (null == database) {
			// Created on the calling thread, so a second start() made before loading ends sees it
			// and does not load twice.
			getDatabase(context);
			new Thread(new BackgroundTask() {
				@Override
				protected void execute() {
					loadDownloads(context, intent);
					if (null != callback) {
						callback.call(true);
					}
				}
			}).start();
		}
		else if(null != callback) {
			// false tells the callback that nothing was loaded by this call.
			callback.call(false);
		}
	}

	private enum StartMode{STARTED, RESUMED, RECOVER}

	private void loadDownloads(Context context, Intent intent)
	{
		Cursor cursor = getDatabase(context).queryAll();
		if(null != cursor) {

			// Without an intent, stored rows are kept and reloaded. "resume" true also keeps them;
			// false deletes every stored row without listing it.
			StartMode startMode = StartMode.RECOVER;
			if(null != intent)
				startMode = intent.getBooleanExtra("resume", false) ? StartMode.RESUMED : StartMode.STARTED;

			try {

				List<Download> toDelete = new ArrayList<Download>(); 

				// Load Downloads from DB
				do {
					// The loop reads the current row before moving, so the cursor must already be
					// on a row.
					Download entry = new Download(cursor);
					switch (startMode) {
					case STARTED:
						toDelete.add(entry);
						break;

					case RESUMED:
					case RECOVER:
						// Get current downloaded size from file.
						File dir = Downloader.getDirectory(entry.info);
						File file = new File(dir, entry.info.fileName);
						// Only a file that resolves inside the section folder is measured;
						// otherwise the stored byte count stays.
						if(isInside(dir, file) && file.exists()) {
							entry.info.bytes = file.length();
							if(0 < entry.info.size) {
								// For example, 512 of 2048 bytes gives 25.
								entry.info.percent = (int)((float)entry.info.bytes*100/entry.info.size);
							}
						}
						// The first row per tag wins; later rows with the same tag are skipped.
						if(null == downloadsById.get(entry.info.tag)) {
							downloadsById.put(entry.info.tag, entry);
							downloads.add(entry);
						}
					}
				} while (cursor.moveToNext());

				// Deletion runs only after every row has been read.
				for(Download entry : toDelete) {
					getDatabase(context).deleteEntry(entry);
				}
				toDelete.clear();
			}
			finally {
				cursor.close();
			}
		}
	}

	private static boolean isInside(File dir, File file)
	{
		try {
			String base = (null == dir ? new File("") : dir).getCanonicalPath();
			// The trailing separator stops "/x/music2/a" from counting as inside "/x/music".
			if(!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch (java.io.IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	class SpeedSample
	{
		final long time = System.currentTimeMillis();
		final long bytes;

		public SpeedSample(long bytes){this.bytes = bytes;}
	}

	/**
	 * Samples are shared by all downloads until clear(). With fewer than two samples, or under one
	 * second between them, the result is 0.
	 */
	public float sampleSpeed(long bytes)
	{
		// Hold latest samples
		speedSamples.add(new SpeedSample(bytes));
		// Limit
		if(3 < speedSamples.size()) {
			// Keeps the three newest samples; speed spans the oldest to the newest of them.
			speedSamples.remove(0);
		}

		float speed = 0;	// in Bytes / seconds

		// Can only calculate with two or more samples
		if(1 < speedSamples.size()) {
			SpeedSample s1 = speedSamples.get(0);
			SpeedSample s2 = speedSamples.get(speedSamples.size() - 1);

			// For example, samples 2500 ms apart give 2 seconds, and 1,000,000 bytes over that
			// gives 500000 B/s.
			float seconds = (s2.time - s1.time) / 1000;	// Whole seconds
			if(0 < seconds) {
				speed = (s2.bytes - s1.bytes) / seconds;
			}
		}

		return speed;	// Bytes / sec
	}

	/** Find next download to start. */
	public Download nextIncomplete()
	{
		// List order is add and load order, so the oldest incomplete entry is returned.
		for (Download down : downloads) {
			if(!down.info.completed)
				return down;
		}
		return null;
	}

	/**
	 * Add new download data. Duplicates are not added.
	 * @param context Current context.
	 * @param download The data to add.
	 */
	public void add(Context context, Download download)
	{
		// The same url and file name give the same tag, so re-adding them is ignored; any other
		// pair with an equal hash is also treated as a duplicate.
		download.info.tag = (download.info.url + "_" + download.info.fileName).hashCode();
		Download temp = downloadsById.get(download.info.tag);
		if(null == temp) {
			downloadsById.put(download.info.tag, download);
			downloads.add(download);
			getDatabase(context).insertEntry(download);
		}
	}

	/**
	 * Remove existing download data.
	 * @param context Current context.
	 * @param download The data to remove.
	 */
	public void remove(Context context, Download download, Iterator<Download> iterator)
	{
		Download temp = downloadsById.get(download.info.tag);
		if(null != temp) {
			downloadsById.remove(download.info.tag);
			// iterator must be over getDownloads() and positioned on this download; removing
			// through it lets a caller loop the list while removing.
			iterator.remove();
			getDatabase(context).deleteEntry(download);
		}
	}

}
