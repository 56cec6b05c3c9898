/*
 * Static helpers for files on external storage: fixed paths of the standard folders under the
 * storage root, checks that classify a path as private, hidden, standard or protected, directory
 * listing, byte and character copying, recursive copy and delete, and whole-file text reads and
 * writes. The path checks build on each other: isProtectedPath uses isPrivatePath and
 * isStandardDirectory, isPrivatePath uses isInExternalStorage and isInAndroidDir, and isHiddenPath
 * climbs parent by parent using isPrivatePath. Byte copying goes through copyStreamRange, and
 * listing goes through collectFiles, which listFiles and moveFile both reuse.
 */
package app.util;

import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FileUtils {
	/**
	 * Resolved once at class load; every directory field below and every path check compares
	 * against this root.
	 */
	public static final File externalStorageDir = Environment.getExternalStorageDirectory();

	public static final File androidDir;			// /Android
	public static final File alarmsDir;				// /Alarms
	public static final File dcimDir;				// /DCIM
	public static final File documentsDir;			// /Documents
	public static final File downloadsDir;			// /Download
	public static final File moviesDir;				// /Movies
	public static final File musicDir;				// /Music
	public static final File notificationsDir;		// /Notifications
	public static final File picturesDir;			// /Pictures
	public static final File podcastsDir;			// /Podcasts
	public static final File ringtonesDir;			// /Ringtones

	static {
		Environment.getDownloadCacheDirectory();	// /cache

		androidDir = new File(externalStorageDir, "Android");
		alarmsDir = new File(externalStorageDir, Environment.DIRECTORY_ALARMS);					// Alarms
		dcimDir = new File(externalStorageDir, Environment.DIRECTORY_DCIM);
		documentsDir = new File(externalStorageDir, "Documents");
		downloadsDir = new File(externalStorageDir, Environment.DIRECTORY_DOWNLOADS);
		moviesDir = new File(externalStorageDir, Environment.DIRECTORY_MOVIES);
		musicDir = new File(externalStorageDir, Environment.DIRECTORY_MUSIC);
		notificationsDir = new File(externalStorageDir, Environment.DIRECTORY_NOTIFICATIONS);	// Notifications
		picturesDir = new File(externalStorageDir, Environment.DIRECTORY_PICTURES);
		podcastsDir = new File(externalStorageDir, Environment.DIRECTORY_PODCASTS);				// Podcasts
		ringtonesDir = new File(externalStorageDir, Environment.DIRECTORY_RINGTONES);
	}

	/**
	 * The path is wrapped in a File, so a path naming an existing directory also yields an empty
	 * string.
	 */
	public static String getExtension(String filePath) {
		return getExtension(new File(filePath));
	}

	/**
	 * Null and directories give an empty string; otherwise the extension comes from StringUtils
	 * with an empty string passed as its fallback.
	 */
	public static String getExtension(File file) {
		if (file != null) {
			if (file.isDirectory()) {
				return "";
			}
			return StringUtils.getExtension(file.getName(), "");
		}
		return "";
	}

	/**
	 * Directories keep their full name, even one containing a dot, while files lose their
	 * extension; null gives an empty string. uniqueFileName builds new names from this.
	 */
	public static String getDisplayName(File file) {
		if (file != null) {
			if (file.isDirectory()) {
				return file.getName();
			}
			return StringUtils.getNameWithoutExtension(file.getName());
		}
		return "";
	}

	// anywhere under /Android
	public static boolean isInAndroidDir(File file) {
		// Matches the folder itself or anything below it; appending the separator keeps a sibling
		// such as Android2 from matching.
		String path = file.getPath();
		return path.equals(androidDir.getPath()) || path.startsWith(androidDir.getPath() + File.separator);
	}

	/**
	 * Same prefix test as isInAndroidDir, against the DCIM folder.
	 */
	public static boolean isInDcimDir(File file) {
		String path = file.getPath();
		return path.equals(dcimDir.getPath()) || path.startsWith(dcimDir.getPath() + File.separator);
	}

	// hidden if the file itself, a private path or any parent up to the storage root is hidden
	public static boolean isHiddenPath(File file) {
		// Recursion ends at null or at the storage root, which itself never counts as hidden; any
		// path outside external storage counts as hidden because isPrivatePath is true for it.
		return file != null && !externalStorageDir.equals(file) && (
			file.isHidden() ||
			isPrivatePath(file) ||
			isHiddenPath(file.getParentFile())
		);
	}

	public static boolean isInExternalStorage(File file) {
		// Plain prefix test against the root path, so the root itself counts as inside.
		return file.getPath().startsWith(externalStorageDir.getPath());
	}

	// outside external storage or under /Android
	public static boolean isPrivatePath(File file) {
		return !isInExternalStorage(file) || isInAndroidDir(file);
	}

	/**
	 * Exact matches only: a file inside one of these folders is not standard. The Android folder
	 * is not in this set; isPrivatePath covers it.
	 */
	public static boolean isStandardDirectory(File file) {
		return
			alarmsDir.equals(file) ||
			dcimDir.equals(file) ||
			documentsDir.equals(file) ||
			downloadsDir.equals(file) ||
			moviesDir.equals(file) ||
			musicDir.equals(file) ||
			notificationsDir.equals(file) ||
			picturesDir.equals(file) ||
			podcastsDir.equals(file) ||
			ringtonesDir.equals(file);
	}

	public static boolean isProtectedPath(File file) {
		// True for the storage root, for anything outside external storage or under Android, and
		// for the standard folders themselves.
		return externalStorageDir.equals(file) || isPrivatePath(file) || isStandardDirectory(file);
	}

	/**
	 * Appends name to the display name and, for a file with an extension, puts the extension back
	 * after a counter. A file that does not exist is returned unchanged; otherwise the counter
	 * starts at 1 and climbs until a free name appears. Example: existing photo.jpg with name
	 * "-copy" gives "photo-copy 1.jpg", then "photo-copy 2.jpg" if that also exists; the
	 * unnumbered "photo-copy.jpg" is never produced.
	 */
	public static File uniqueFileName(File file, String name) {
		File parent = file.getParentFile();
		String fileName = getDisplayName(file) + name;
		// Worked out once from the original file, before the loop replaces file with candidate
		// names.
		String extension = file.isDirectory() || getExtension(file).isEmpty() ? "" : "." + getExtension(file);
		int uniqueIndex = 0;
		while (file.exists()) {
			uniqueIndex++;
			file = new File(parent, fileName + " " + uniqueIndex + extension);
		}
		return file;
	}

	/**
	 * Cuts to the first four characters and upper-cases them, e.g. "report" gives "REPO" and "ab"
	 * gives "AB"; null stays null.
	 */
	public static String getUpperPrefix(String s) {
		if (s != null) {
			int i = 4;
			if (i < s.length()) {
				s = s.substring(0, i);
			}
			return s.toUpperCase();
		}
		return null;
	}

	/**
	 * Sorts only when a comparator is given; otherwise the order is the depth-first order in which
	 * collectFiles met the entries.
	 */
	public static List<File> listFiles(File dir, boolean recursive, boolean collectDirectories, boolean collectFiles, boolean collectHidden, Comparator<File> comparator) {
		List<File> files = new ArrayList<>();
		collectFiles(files, dir, recursive, collectDirectories, collectFiles, collectHidden);
		if (comparator != null) {
			Collections.sort(files, comparator);
		}
		return files;
	}

	public static File[] listFilesAsArray(final File dir, final boolean recursive, final boolean collectDirectories, final boolean collectFiles, final boolean collectHidden, final Comparator<File> comparator) {
		File[] array;
		// Any recursion or filtering goes through listFiles; only a plain, unfiltered, one-level
		// listing takes the direct path below.
		if (recursive || !collectDirectories || !collectFiles || !collectHidden) {
			List<File> files = listFiles(dir, recursive, collectDirectories, collectFiles, collectHidden, comparator);
			if (files.size() > 0) {
				array = files.toArray(new File[1]);
			} else {
				array = new File[0];
			}
			files.clear();
		} else {
			// The direct listing can return null for a missing or unreadable directory, whereas
			// the filtered path returns an empty array.
			array = dir.listFiles();
			if (array != null && comparator != null) {
				Arrays.sort(array, comparator);
			}
		}
		return array;
	}

	/**
	 * Appends to the caller's list and returns that same list. Hidden entries, and everything
	 * beneath a hidden directory, are skipped unless collectHidden is set. A directory is added
	 * before its contents, and recursion into it happens whether or not directories are collected.
	 * Entries that are neither a file nor a directory are never added, and an unlistable dir adds
	 * nothing.
	 */
	public static List<File> collectFiles(List<File> files, File dir, boolean recursive, boolean collectDirectories, boolean collectFiles, boolean collectHidden) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File file : children) {
				if (collectHidden || !file.isHidden()) {
					if (file.isDirectory()) {
						if (collectDirectories) {
							files.add(file);
						}
						if (recursive) {
							collectFiles(files, file, true, collectDirectories, collectFiles, collectHidden);
						}
					} else if (file.isFile()) {
						if (collectFiles) {
							files.add(file);
						}
					}
				}
			}
		}
		return files;
	}

	/**
	 * Copies until the input ends, with no offset and no limit.
	 */
	public static long copyStream(final InputStream in, final OutputStream out) throws IOException {
		return copyStreamRange(in, out, 0, -1);
	}

	// limit inclusive, range
	public static long copyStreamRange(final InputStream in, final OutputStream out, long offset, long limit) throws IOException {
		// Skips offset bytes first, then copies limit + 1 bytes, or copies to the end when limit
		// is negative; returns the bytes written. Example: offset 0, limit 99 becomes 100 after
		// the increment, so the first read asks for 100 bytes and the loop stops once total
		// reaches 100 or the input ends.
		byte[] buf = new byte[8*1024];
		long total = 0;
		int n;

		if (offset > 0) {
			in.skip(offset);
		}

		if (limit < 0) {
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
				total += n;
			}
		} else {
			limit++;
			while (limit > total) {
				int size = buf.length;

				// Shrinks the last read so the copy never passes the limit.
				if (limit < total + size) {
					size = (int) (limit - total);
					if (size < 1) {
						break;
					}
				}

				if ((n = in.read(buf, 0, size)) >= 0) {
					out.write(buf, 0, n);
					total += n;
				} else {
					break;
				}
			}
		}

		return total;
	}

	/**
	 * Character counterpart of copyStream with an 8192-char buffer; returns the number of chars
	 * written.
	 */
	public static long copyChars(final Reader reader, final Writer writer) throws IOException {
		char[] buffer = new char[8192];
		int n;
		long total = 0;

		while ((n = reader.read(buffer)) >= 0) {
			writer.write(buffer, 0, n);
			total += n;
		}

		return total;
	}

	// Renames file.
	public static boolean moveFile(File from, File to, List<File> sourceFiles, List<File> destFiles) {
		// Only a successful rename is recorded. A moved directory adds every file beneath it,
		// hidden ones included, to destFiles and leaves sourceFiles untouched; a moved file adds
		// its new path to destFiles and its old path to sourceFiles.
		boolean success = from.renameTo(to);
		if (success && destFiles != null) {
			if (to.isDirectory()) {
				collectFiles(destFiles, to, true, false, true, true);
			} else {
				destFiles.add(to);
				if (sourceFiles != null) {
					sourceFiles.add(from);
				}
			}
		}
		return success;
	}

	// Closes the already opened input when the output can't be opened.
	private static BufferedOutputStream openOutput(InputStream in, File to) throws IOException {
		// The caller has no try block around the input yet, so without this close a failed output
		// open would leave the input open.
		try {
			return new BufferedOutputStream(new FileOutputStream(to));
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	/**
	 * Opens the input before the output so openOutput can close it on failure; once both are open,
	 * the finally block closes them after the copy, which returns the byte count.
	 */
	public static long copyFile(File from, File to) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(from));
		BufferedOutputStream out = openOutput(in, to);

		try {
			long transferred = copyStream(in, out);
			return transferred;
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Same flow as copyFile, with an asset read through the AssetManager as the source.
	 */
	public static long copyAsset(AssetManager assetManager, String from, File to) throws IOException {
		BufferedInputStream in = new BufferedInputStream(assetManager.open(from));
		BufferedOutputStream out = openOutput(in, to);
		try {
			long transferred = copyStream(in, out);
			return transferred;
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Mirrors a file or a directory tree at destFile, creating missing folders on the way and
	 * throwing IOException when one can't be made or a directory can't be listed. Only copied
	 * files, not directories, go into copiedFiles, which may be null. When a plain file's destFile
	 * is an existing directory, the file lands inside it under its own name.
	 */
	public static void copyRecursive(final File sourceFile, final File destFile, final List<File> copiedFiles) throws IOException {
		if (sourceFile.isDirectory()) {
			if (!destFile.exists() && !destFile.mkdirs()) {
				throw new IOException("Failed to make " + destFile);
			}
			String children[] = sourceFile.list();
			if (children == null) {
				throw new IOException("Failed to list " + sourceFile);
			}
			for (String name : children) {
				copyRecursive(new File(sourceFile, name), new File(destFile, name), copiedFiles);
			}
		} else {
			File parent = destFile.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				throw new IOException("Failed to make " + parent);
			}
			File target = destFile;
			if (target.isDirectory()) {
				target = new File(target, sourceFile.getName());
			}
			copyFile(sourceFile, target);
			if (copiedFiles != null) {
				copiedFiles.add(target);
			}
		}
	}

	/**
	 * Deletes children before the directory itself, since a non-empty directory can't be deleted.
	 * The running total adds the length of each non-directory visited, even when its delete then
	 * fails; each deleted file or directory is appended to deletedFiles, which must not be null.
	 */
	public static long deleteRecursive(final File file, final List<File> deletedFiles, long deleted) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleted = deleteRecursive(f, deletedFiles, deleted);
				}
			}
		} else {
			deleted += file.length();
		}

		boolean removed = file.delete();
		if (removed) {
			deletedFiles.add(file);
		}
		return deleted;
	}

	/**
	 * Starts the byte total at zero. Example: a folder holding files of 10 and 20 bytes returns
	 * 30.
	 */
	public static long deleteRecursive(File file, List<File> deleted) {
		return deleteRecursive(file, deleted, 0);
	}

	/**
	 * Drains the reader to its end without closing it; closing a StringWriter leaves its buffer
	 * intact, so toString still works afterwards.
	 */
	public static String readText(Reader reader) throws IOException {
		final StringWriter out = new StringWriter();
		try {
			copyChars(reader, out);
		} finally {
			out.close();
		}
		return out.toString();
	}

	// charset may be null for the platform default
	public static String readText(InputStream in, String charset) throws UnsupportedEncodingException {
		// Closing the BufferedReader also closes the given stream. Every Throwable, I/O errors
		// included, is rethrown as it is through sneakyThrow, so an IOException can escape
		// although only UnsupportedEncodingException is declared.
		try {
			InputStreamReader inputStreamReader = charset == null ? new InputStreamReader(in) : new InputStreamReader(in, charset);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			try {
				return readText(bufferedReader);
			} finally {
				bufferedReader.close();
			}
		} catch (Throwable error) {
			throw sneakyThrow(error);
		}
	}

	/**
	 * Reads the whole file with the platform default charset; the IOException for a missing file
	 * is rethrown unchecked.
	 */
	public static String readText(File file) {
		try {
			InputStream in = new FileInputStream(file);
			String text = readText(in, null);
			return text;
		} catch (Throwable error) {
			throw sneakyThrow(error);
		}
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }

	/**
	 * Writes the whole array, replacing any existing content, and closes the stream even if the
	 * write fails.
	 */
	public static void writeBytes(byte[] val, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(val);
		} finally {
			out.close();
		}
	}

	/**
	 * Encodes with the platform default charset, the same one readText(File) decodes with.
	 */
	public static void writeText(String val, File file) throws IOException {
		writeBytes(val.getBytes(), file);
	}
}
