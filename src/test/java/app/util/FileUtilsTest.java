/*
 * Runs the copy, unique-name, move and delete helpers of FileUtils on a small tree in a temporary
 * folder.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesMovesAndDeletes() throws Exception {
        File src = tmp.newFolder("src");
        new File(src, "d").mkdirs();
        FileUtils.writeText("hello", new File(src, "d/x.txt"));

        File copy = new File(tmp.getRoot(), "copy");
        List<File> copied = new ArrayList<>();
        FileUtils.copyRecursive(src, copy, copied);
        // Only the one file is listed; the folders created for copy and copy/d are not.
        assertEquals(1, copied.size());
        assertEquals("hello", FileUtils.readText(new File(copy, "d/x.txt")));
        // A copy beside a file without an extension gets no trailing dot.
        File readme = new File(tmp.getRoot(), "README");
        FileUtils.writeText("r", readme);
        // The suffix and counter go after the whole name: README, then " Copy", then " 1".
        assertEquals("README Copy 1", FileUtils.uniqueFileName(readme, " Copy").getName());

        File moved = new File(tmp.getRoot(), "moved.txt");
        List<File> to = new ArrayList<>();
        // moveFile reports success with true and removes the source, which is checked just below.
        assertTrue(FileUtils.moveFile(new File(copy, "d/x.txt"), moved, new ArrayList<>(), to));
        assertEquals("hello", FileUtils.readText(moved));
        assertFalse(new File(copy, "d/x.txt").exists());

        List<File> deleted = new ArrayList<>();
        assertEquals(5, FileUtils.deleteRecursive(src, deleted));
        assertFalse(src.exists());
        // src still holds src, d and d/x.txt, because the move took the copy's file; those three
        // entries are listed.
        assertEquals(3, deleted.size());
    }
}
