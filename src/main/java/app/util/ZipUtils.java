/*
 * Creates, extracts and lists zip archives on the local file system. zip turns files and folders
 * into ZipItem entries with archive names and passes them to zipStream, which writes them, renames
 * duplicate names and reports progress through ClipCallback. unzip writes each entry under a base
 * folder, records the files it creates and refuses entries that resolve outside that folder.
 * listZipContents returns a text report of entries and totals.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.logging.RemoteLogger;
import app.task.ClipCallback;

public class ZipUtils {

  public static class ZipItem {

    public final File file;
    public String name;

    public ZipItem(String name, File file) {
      // A trailing slash marks a folder in zip entry names, which is how ZipEntry.isDirectory
      // recognises it.
      this.name = name + (file.isDirectory() ? "/" : "");
      this.file = file;
    }

    boolean isValid() {
      // Items with no name, or with a missing or unreadable file, are skipped by zipStream rather
      // than failing the archive.
      return this.name != null && !this.name.isEmpty()
          && this.file != null && this.file.exists() && this.file.canRead();
    }

    @Override
    public String toString() {
      return "Item{name='" + name + "', file=" + file + "}";
    }
  }

  private static void addEntries(File rootFolder, List<File> files, List<ZipItem> items,
      boolean isRecursive) {
    for (File file : files) {
      if (rootFolder == null) {
        items.add(new ZipItem(file.getPath(), file));
      } else {
        // The archive name is the path with the root's length cut off, so root "/a" and file
        // "/a/b/c.txt" give "/b/c.txt"; each file is expected to lie under the root.
        items.add(new ZipItem(file.getPath().substring(rootFolder.getPath().length()), file));
      }
      // Only the top level recurses: the listed children are added with recursion off, so folders
      // among them are not expanded again here.
      if (isRecursive && file.isDirectory()) {
        List<File> children = FileUtils.listFiles(file, true, true, true, true, null);
        addEntries(rootFolder, children, items, false);
      }
    }
  }

  public static int zip(File rootFolder, List<File> fromFiles, File zipFile, ClipCallback listener)
      throws FileNotFoundException {
    int rt = 0;
    List<ZipItem> items = new ArrayList<>();
    try {
      addEntries(rootFolder, fromFiles, items, true);
      // The FileOutputStream is opened here but closed by zipStream.
      rt = zipStream(items, new FileOutputStream(zipFile), listener);
    } finally {
      items.clear();
    }
    return rt;
  }

  public static int zipStream(List<ZipItem> items, OutputStream output,
  ClipCallback listener) {
    ZipOutputStream outZip = null;
    BufferedInputStream inputStream = null;
    try {
      int rt = 0;
      outZip = new ZipOutputStream(new BufferedOutputStream(output));
      byte[] buffer = new byte[8192];
      ZipEntry entry;
      final int total = items.size();
      if (RemoteLogger.isActive()) {
        RemoteLogger.verbose("JSZip", "started " + total);
      }
      List<String> nameList = new ArrayList<>();
      for (ZipItem item : items) {
        // The counter also moves for skipped items, so the return value and the progress numbers
        // count positions in the list, not entries written.
        rt++;
        if (item.isValid()) {
          if (RemoteLogger.isActive()) {
            RemoteLogger.verbose("JSZip", "zipping " + item);
          }
          // A repeated name gets its 1-based position as a prefix, so a second "a.txt" at position
          // 3 becomes "Duplication_3_a.txt".
          if (nameList.contains(item.name)) {
            item.name = "Duplication_" + rt + "_" + item.name;
          } else {
            nameList.add(item.name);
          }
          entry = new ZipEntry(item.name);
          entry.setTime(item.file.lastModified());
          outZip.putNextEntry(entry);
          if (!item.file.isDirectory()) {
            inputStream = new BufferedInputStream(
                new FileInputStream(item.file), buffer.length);
            int cnt;
            while ((cnt = inputStream.read(buffer)) != -1) {
              outZip.write(buffer, 0, cnt);
            }
            inputStream.close();
          }
          if (listener != null) {
            listener.call(total, rt);
          }
        } else {
          if (RemoteLogger.isActive()) {
            RemoteLogger.verbose("JSZip", "skipped " + item);
          }
        }
      }
      // Closing the zip stream writes the archive's central directory, without which the output is
      // not a readable archive.
      outZip.close();
      if (RemoteLogger.isActive()) {
        RemoteLogger.verbose("JSZip", "stopped " + total);
      }
      return rt;
    } catch (Throwable e) {
      // Any failure is rethrown with its type unchanged, so callers can receive an IOException the
      // signature does not declare.
      throw sneakyThrow(e);
    } finally {
      closeQuietly(inputStream);
      closeQuietly(outZip);
      closeQuietly(output);
    }
  }

  public static void unzip(File zipFile, File baseFolder, List<File> toFiles,
      ClipCallback listener) throws IOException {
    ZipFile inputZipFile = new ZipFile(zipFile);
    Enumeration<? extends ZipEntry> entries = inputZipFile.entries();
    ZipEntry entry;
    byte[] buffer = new byte[8192];
    BufferedInputStream inputStream = null;
    FileOutputStream outputStream = null;
    File outputFile;
    final int total = inputZipFile.size();
    if (RemoteLogger.isActive()) {
      RemoteLogger.verbose("JSZip", "started " + total);
    }
    int rt = 0;
    try {
      while (entries.hasMoreElements()) {
        rt++;
        entry = entries.nextElement();
        // Paths are compared in canonical form, so ".." segments and links are resolved before the
        // check below.
        outputFile = new File(baseFolder, entry.getName());
        String path = outputFile.getCanonicalPath();
        String basePath = baseFolder.getCanonicalPath();
        // the entry must stay inside the base folder, not only share its name prefix
        if (!path.equals(basePath) && !path.startsWith(basePath + File.separator)) {
          throw new SecurityException("path: " + entry.getName() + " " + path);
        }
        // The file is recorded before it is written, so after a failure toFiles can name a file
        // that is missing or only partly written.
        toFiles.add(outputFile);
        if (RemoteLogger.isActive()) {
          RemoteLogger.verbose("JSZip", "unzipping " + outputFile);
        }
        if (!entry.isDirectory()) {
          // Parent folders are made here because a file entry may come before its folder entry, or
          // without one.
          outputFile.getParentFile().mkdirs();
          outputStream = new FileOutputStream(outputFile);
          inputStream = new BufferedInputStream(inputZipFile.getInputStream(entry));
          int cnt;
          while ((cnt = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, cnt);
          }
          inputStream.close();
          outputStream.close();
        } else if (!outputFile.mkdirs() && !outputFile.isDirectory()) {
          if (RemoteLogger.isActive()) {
            RemoteLogger.warn("JSZip", "failed to make " + outputFile);
          }
          // If the folder cannot be made, extraction ends here without an exception.
          break;
        }
        // A failed time update is only logged, and the extracted file is kept.
        if (!outputFile.setLastModified(entry.getTime())) {
          if (RemoteLogger.isActive()) {
            RemoteLogger.verbose("JSZip", "failed to set time " + outputFile);
          }
        }
        if (listener != null) {
          listener.call(total, rt);
        }
      }
    } catch (SecurityException e) {
      RemoteLogger.error("JSZip", e);
    } finally {
      closeQuietly(inputStream);
      closeQuietly(outputStream);
      inputZipFile.close();
    }
    if (RemoteLogger.isActive()) {
      RemoteLogger.verbose("JSZip", "stopped " + total);
    }
  }

  public static String listZipContents(File file) throws IOException {
    ZipFile zipFile = new ZipFile(file);
    Enumeration<? extends ZipEntry> entries = zipFile.entries();
    ZipEntry entry;
    String rt = "";
    long extractedSize = 0;
    long compressSize = 0;
    while (entries.hasMoreElements()) {
      entry = entries.nextElement();
      // ZipEntry reports -1 for unknown sizes, so only positive values are added to the totals.
      if (0 < entry.getSize()) {
        extractedSize += entry.getSize();
      }
      if (0 < entry.getCompressedSize()) {
        compressSize += entry.getCompressedSize();
      }
      rt += "\nname=" + entry.getName() + " folder=" + entry.isDirectory()
          + " time=" + DateUtils.formatDateTime(entry.getTime())
          + " size=" + entry.getSize() + " compressed=" + entry.getCompressedSize()
          + " crc=" + entry.getCrc() + " comment=" + entry.getComment();
    }
    rt += "\nfile: " + file + " size=" + file.length() + "/" + compressSize + "/" + extractedSize
        + "\nzip: " + zipFile.getName() + " count=" + zipFile.size();
    // ZipFile.getComment is only available from API 19.
    if (DeviceInfo.isApi19OrLater()) {
      rt += " comment: " + zipFile.getComment();
    }
    zipFile.close();
    return rt;
  }

  private static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException ignored) {
      // nothing more can be done here
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is erased, so the cast has no effect at run time and the original throwable is thrown as
    // is. The RuntimeException return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
