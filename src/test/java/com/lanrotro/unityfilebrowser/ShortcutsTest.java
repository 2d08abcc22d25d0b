package com.lanrotro.unityfilebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Looper;

import com.lanrotro.stubs.ExternalStorageDocumentsProvider;
import com.lanrotro.stubs.SystemDialogs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Adding, listing and removing folder shortcuts, the system folder picker answered as the system would. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        temp.newFolder("Folder");
        temp.newFolder("Other");
        ExternalStorageDocumentsProvider.serve(activity, temp.getRoot());
    }

    private String[] addShortcut(String folder) {
        String[] picked = new String[2];
        FileBrowser.addShortcutSAF(activity, (uri, name) -> {
            picked[0] = uri;
            picked[1] = name;
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        SystemDialogs.pickFolder(activity, ExternalStorageDocumentsProvider.treeUri(folder));
        return picked;
    }

    @Test
    public void addShortcutPersistsThePickedTree() {
        String[] picked = addShortcut("Folder");
        assertTrue(picked[0], picked[0].startsWith(ExternalStorageDocumentsProvider.treeUri("Folder").toString()));
        assertEquals("Folder", picked[1]);
        List<UriPermission> grants = activity.getContentResolver().getPersistedUriPermissions();
        assertEquals(ExternalStorageDocumentsProvider.treeUri("Folder"), grants.get(0).getUri());
        assertTrue(grants.get(0).isReadPermission() && grants.get(0).isWritePermission());
    }

    @Test
    public void fetchShortcutsListsEachWithTheCount() {
        assertEquals("0", FileBrowser.fetchShortcutsSAF(activity));
        String folder = addShortcut("Folder")[0];
        String other = addShortcut("Other")[0];
        assertEquals("Folder<:2>" + folder + "<:1>Other<:2>" + other + "<:1>2", FileBrowser.fetchShortcutsSAF(activity));
    }

    @Test
    public void removeShortcutRevokesItsGrant() {
        String folder = addShortcut("Folder")[0];
        assertFalse(FileBrowser.removeShortcutSAF(activity, ExternalStorageDocumentsProvider.treeUri("Other").toString()));
        assertTrue(FileBrowser.removeShortcutSAF(activity, folder));
        assertEquals("0", FileBrowser.fetchShortcutsSAF(activity));
    }
}
