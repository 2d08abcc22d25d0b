package com.lanrotro.example;

import android.Manifest;
import android.app.Activity;

import com.lanrotro.permissions.PermissionsFragment;
import com.lanrotro.stubs.ExternalStorageDocumentsProvider;
import com.lanrotro.stubs.SystemDialogs;
import com.lanrotro.unityfilebrowser.FileBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Plays Unity's part, which is not here: on an Activity it asks for a storage permission, adds a
 * shortcut to a folder and lists that folder, printing each result. The folder is the system
 * property example.folder, a new temporary folder by default, served by the stand-in storage
 * provider of stubs/; SystemDialogs answers the permission dialog and the folder picker.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        String folder = System.getProperty("example.folder");
        File served = folder != null ? new File(folder) : Files.createTempDirectory("example").toFile();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        PermissionsFragment permissions = PermissionsFragment.getInstance(activity);
        permissions.requestPermission(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                (names, results) -> System.out.println("permission " + names[0] + ": " + results[0]));
        SystemDialogs.answerPermissions(activity, true);

        ExternalStorageDocumentsProvider.serve(activity, served);
        String[] shortcut = new String[1];
        FileBrowser.addShortcutSAF(activity, (uri, name) -> {
            shortcut[0] = uri;
            System.out.println("shortcut " + name + ": " + uri);
        });
        SystemDialogs.pickFolder(activity, ExternalStorageDocumentsProvider.treeUri(""));
        System.out.println("entries: " + FileBrowser.getEntriesInFolderSAF(activity, shortcut[0]));
    }
}
