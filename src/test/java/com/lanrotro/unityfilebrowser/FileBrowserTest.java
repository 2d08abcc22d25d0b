package com.lanrotro.unityfilebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The jobs on plain paths, as Unity calls them with its Activity. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Activity activity;
    private File source;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        source = temp.newFile("a.txt");
        Files.write(source.toPath(), "hello".getBytes());
    }

    // copies as Unity does, checking for the same entry, and returns the code the callback got
    static int copy(Activity activity, String sourcePath, String destinationDirectory, String name, boolean overwrite) {
        int[] code = {-1};
        FileBrowser.copyFile(activity, sourcePath, destinationDirectory, name, overwrite, false, 1, true, c -> code[0] = c);
        return code[0];
    }

    @Test
    public void getStorageStartsWithThePrimaryStorage() {
        assertTrue(FileBrowser.getStorage().startsWith(
                "Internal<:2>" + Environment.getExternalStorageDirectory().getAbsolutePath()));
    }

    @Test
    public void useSAFUnlessLegacyStorage() {
        assertTrue(FileBrowser.useSAF());
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        assertFalse(FileBrowser.useSAF());
    }

    @Test
    public void copyPlainFileReportsEachOutcome() throws Exception {
        String destination = temp.newFolder("out").getPath();
        assertEquals(1, copy(activity, source.getPath(), destination, "b.txt", false));
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(destination, "b.txt").toPath()));
        assertEquals(5, copy(activity, source.getPath(), destination, "b.txt", false));
        assertEquals(15, copy(activity, source.getPath(), temp.getRoot().getPath(), "a.txt", true));
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(source.toPath()));
        assertEquals(0, copy(activity, new File(temp.getRoot(), "missing").getPath(), destination, "c.txt", true));
    }

    @Test
    public void cancelCopyFromAnotherThreadDeletesThePartialFile() throws Exception {
        // a named pipe that this test feeds in steps keeps the running copy under its control
        File pipe = new File(temp.getRoot(), "pipe");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        File destination = new File(temp.getRoot(), "partial.bin");
        CompletableFuture<Integer> code = new CompletableFuture<>();
        Thread copy = new Thread(() -> FileBrowser.copyFile(activity, pipe.getPath(), temp.getRoot().getPath(),
                "partial.bin", true, true, 7, false, code::complete));
        copy.start();
        try (OutputStream feed = new FileOutputStream(pipe)) {
            feed.write(new byte[4096]);
            feed.flush();
            while (destination.length() < 4096 && !code.isDone()) {
                Thread.sleep(10);
            }
            assertFalse(FileBrowser.cancelCopy(activity, 8));
            assertTrue(FileBrowser.cancelCopy(activity, 7));
            feed.write(new byte[4096]);
        }
        assertEquals(2, (int) code.get(10, TimeUnit.SECONDS));
        copy.join();
        assertFalse(destination.exists());
    }

    @Test
    public void isSameFileSystemEntryOnPlainPaths() throws Exception {
        String dir = temp.getRoot().getPath();
        assertTrue(FileBrowser.isSameFileSystemEntry(activity, source.getPath(), dir + "/./a.txt"));
        assertTrue(FileBrowser.isSameFileSystemEntry(activity, dir, "a.txt", source.getPath()));
        assertFalse(FileBrowser.isSameFileSystemEntry(activity, source.getPath(), temp.newFile("b.txt").getPath()));
        assertFalse(FileBrowser.isSameFileSystemEntry(activity, source.getPath(), dir + "/missing"));
        assertFalse(FileBrowser.isSameFileSystemEntry(activity, source.getPath(), "content://x/document/a"));
    }

    @Test
    public void plainPathsInsideAndAbove() throws Exception {
        File deep = temp.newFolder("sub", "deep");
        String root = temp.getRoot().getPath();
        assertTrue(FileBrowser.isSubdirectory(activity, deep.getPath(), root));
        assertFalse(FileBrowser.isSubdirectory(activity, root, deep.getPath()));
        assertEquals(deep.getParent(), FileBrowser.getAccessibleParentDirectory(activity, deep.getPath()));
        assertEquals("", FileBrowser.getAccessibleParentDirectory(activity, "name"));
    }
}
