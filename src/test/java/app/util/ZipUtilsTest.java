/*
 * Round-trips a folder through ZipUtils.zip and unzip. Also checks that unzip keeps going when a
 * folder entry comes after a file in that folder.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsAndUnzipsAFolder() throws Exception {
        File root = tmp.newFolder("root");
        File album = new File(root, "album");
        new File(album, "sub").mkdirs();
        Files.write(new File(album, "a.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(album, "sub/b.txt").toPath(), "B".getBytes(StandardCharsets.UTF_8));
        File zip = new File(tmp.getRoot(), "album.zip");

        // There are four entries: the folders album and album/sub, plus a.txt and sub/b.txt. Names
        // are relative to root, so each starts with album/.
        assertEquals(4, ZipUtils.zip(root, Collections.singletonList(album), zip, null));

        File out = tmp.newFolder("out");
        List<File> files = new ArrayList<>();
        // unzip lists all four extracted entries, folders included, and recreates them under out.
        ZipUtils.unzip(zip, out, files, null);
        assertEquals(4, files.size());
        assertEquals("A", FileUtils.readText(new File(out, "album/a.txt")));
        assertEquals("B", FileUtils.readText(new File(out, "album/sub/b.txt")));
    }

    @Test
    public void unzipGoesOnPastAFolderEntryThatAlreadyExists() throws Exception {
        File zip = new File(tmp.getRoot(), "late.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("d/a.txt"));
            out.write('A');
            // Writing d/a.txt first already creates d, so the later folder entry d/, which has no
            // data, names a folder that exists.
            out.putNextEntry(new ZipEntry("d/"));
            out.putNextEntry(new ZipEntry("b.txt"));
            out.write('B');
        }
        File out = tmp.newFolder("late");
        // unzip must not stop at the existing folder; b.txt after it must still be extracted.
        ZipUtils.unzip(zip, out, new ArrayList<>(), null);
        assertEquals("A", FileUtils.readText(new File(out, "d/a.txt")));
        assertEquals("B", FileUtils.readText(new File(out, "b.txt")));
    }
}
