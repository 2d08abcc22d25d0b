package com.lanrotro.unityfilebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanrotro.unityfilebrowser.FileBrowserTest.copy;

import android.app.Activity;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.lanrotro.stubs.ExternalStorageDocumentsProvider;
import com.lanrotro.stubs.SystemDialogs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The SAF jobs on a folder picked as Unity picks it, served by the stand-in storage provider. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserSAFTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Activity activity;
    private File folder;
    private String root;

    @Before
    public void pickFolder() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        folder = temp.newFolder("Folder");
        Files.write(new File(folder, "a.txt").toPath(), "hello".getBytes());
        new File(folder, "sub").mkdir();
        ExternalStorageDocumentsProvider.serve(activity, temp.getRoot());
        FileBrowser.addShortcutSAF(activity, (uri, name) -> root = uri);
        SystemDialogs.pickFolder(activity, ExternalStorageDocumentsProvider.treeUri("Folder"));
    }

    private String child(String parent, String name) {
        return FileBrowser.getChildUriSAF(activity, parent, name).toString();
    }

    @Test
    public void existsTellsFilesFromFolders() {
        String file = child(root, "a.txt");
        String sub = child(root, "sub");
        assertTrue(FileBrowser.fileExistsSAF(activity, file));
        assertFalse(FileBrowser.fileExistsSAF(activity, sub));
        assertTrue(FileBrowser.fileExistsSAF(activity, root, "a.txt"));
        assertFalse(FileBrowser.fileExistsSAF(activity, root, "sub"));
        assertTrue(FileBrowser.directoryExistsSAF(activity, sub));
        assertFalse(FileBrowser.directoryExistsSAF(activity, file));
        assertTrue(FileBrowser.directoryExistsSAF(activity, root, "sub"));
        assertFalse(FileBrowser.directoryExistsSAF(activity, root, "a.txt"));
        new File(folder, "a.txt").delete();
        assertFalse(FileBrowser.fileExistsSAF(activity, file));
    }

    @Test
    public void listAndCountEntries() {
        String entries = FileBrowser.getEntriesInFolderSAF(activity, root);
        assertTrue(entries, entries.contains(child(root, "a.txt") + "<:2>a.txt<:2>f<:1>"));
        assertTrue(entries, entries.contains(child(root, "sub") + "<:2>sub<:2>d<:1>"));
        assertTrue(entries, entries.endsWith("<:1>2"));
        assertEquals(2, FileBrowser.getEntryCountInDirectorySAF(activity, root));
        assertEquals("<:1>0", FileBrowser.getEntriesInFolderSAF(activity, child(root, "sub")));
    }

    @Test
    public void subdirectoriesAndParents() {
        new File(folder, "sub/deep").mkdir();
        String sub = child(root, "sub");
        String deep = child(sub, "deep");
        assertEquals(1, FileBrowser.hasSubdirectory(activity, root, deep));
        assertEquals(0, FileBrowser.hasSubdirectory(activity, deep, sub));
        assertTrue(FileBrowser.isSubdirectory(activity, deep, root));
        assertFalse(FileBrowser.isSubdirectory(activity, sub, deep));
        assertEquals(sub, FileBrowser.getAccessibleParentDirectory(activity, deep));
        assertEquals(root, FileBrowser.getAccessibleParentDirectory(activity, sub));
        assertNull(FileBrowser.getAccessibleParentDirectory(activity, root));
    }

    @Test
    public void createFolderKeepsAnExistingOne() {
        String created = FileBrowser.createFolderSAF(activity, root, "new");
        assertTrue(new File(folder, "new").isDirectory());
        assertEquals(created, FileBrowser.createFolderSAF(activity, root, "new"));
        assertEquals(child(root, "sub"), FileBrowser.createFolderSAF(activity, root, "sub"));
    }

    @Test
    public void createFileKeepsAnExistingOne() {
        String created = FileBrowser.createFileSAF(activity, root, "notes.txt");
        assertTrue(new File(folder, "notes.txt").isFile());
        assertEquals(created, FileBrowser.createFileSAF(activity, root, "notes.txt"));
        assertEquals(child(root, "a.txt"), FileBrowser.createFileSAF(activity, root, "a.txt"));
        assertNull(FileBrowser.createFileSAF(activity, root + "%2Fmissing", "x.bin"));
    }

    @Test
    public void writeAndReadWithTheModeGiven() {
        String file = child(root, "a.txt");
        FileBrowser.writeTextToFileSAF(activity, file, "wt", "one\n");
        FileBrowser.writeTextToFileSAF(activity, file, "wa", "two");
        assertEquals("one\ntwo\n", FileBrowser.readTextFromFileSAF(activity, file));
        FileBrowser.writeBytesToFileSAF(activity, file, "wt", new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, FileBrowser.readBytesFromFileSAF(activity, file));
    }

    @Test
    public void renameEntry() {
        String file = child(root, "a.txt");
        String renamed = FileBrowser.renameEntrySAF(activity, file, "b.txt");
        assertEquals(child(root, "b.txt"), renamed);
        assertTrue(new File(folder, "b.txt").exists());
        assertFalse(new File(folder, "a.txt").exists());
        assertEquals(renamed, FileBrowser.renameEntrySAF(activity, renamed, "b.txt"));
    }

    @Test
    public void deleteEntry() {
        String file = child(root, "a.txt");
        assertTrue(FileBrowser.deleteEntrySAF(activity, file));
        assertFalse(new File(folder, "a.txt").exists());
        assertFalse(FileBrowser.deleteEntrySAF(activity, file));
        new File(folder, "sub/deep").mkdir();
        assertTrue(FileBrowser.deleteEntrySAF(activity, Uri.parse(child(root, "sub"))));
        assertFalse(new File(folder, "sub").exists());
    }

    @Test
    public void copyBetweenSAFAndPlainPaths() throws Exception {
        String source = child(root, "a.txt");
        String sub = child(root, "sub");
        assertEquals(1, copy(activity, source, sub, "b.txt", false));
        assertEquals("hello", new String(Files.readAllBytes(new File(folder, "sub/b.txt").toPath())));
        assertEquals(5, copy(activity, source, sub, "b.txt", false));
        assertEquals(15, copy(activity, source, root, "a.txt", true));
        assertEquals("hello", new String(Files.readAllBytes(new File(folder, "a.txt").toPath())));

        File plain = temp.newFolder("plain");
        assertEquals(1, copy(activity, source, plain.getPath(), "c.txt", false));
        assertEquals(5, copy(activity, source, plain.getPath(), "c.txt", false));
        assertEquals(1, copy(activity, new File(plain, "c.txt").getPath(), sub, "d.txt", false));
        assertEquals("hello", new String(Files.readAllBytes(new File(folder, "sub/d.txt").toPath())));
        assertEquals(5, copy(activity, new File(plain, "c.txt").getPath(), sub, "d.txt", false));
        assertEquals(0, copy(activity, root + "%2Fmissing.txt", sub, "e.txt", true));
    }

    @Test
    public void sameEntryBySAFUri() {
        String file = child(root, "a.txt");
        // the same document reached without the tree part
        String document = DocumentsContract.buildDocumentUri(ExternalStorageDocumentsProvider.AUTHORITY,
                "primary:Folder/a.txt").toString();
        assertTrue(FileBrowser.isSameFileSystemEntry(activity, file, document));
        assertFalse(FileBrowser.isSameFileSystemEntry(activity, file, child(root, "sub")));
        assertTrue(FileBrowser.isSameFileSystemEntry(activity, root, "a.txt", file));
        assertFalse(FileBrowser.isSameFileSystemEntry(activity, root, "sub", file));
        assertFalse(FileBrowser.isSameFileSystemEntry(activity, root, "missing", file));
        assertFalse(FileBrowser.isSameFileSystemEntry(activity, file, new File(folder, "a.txt").getPath()));
    }
}
