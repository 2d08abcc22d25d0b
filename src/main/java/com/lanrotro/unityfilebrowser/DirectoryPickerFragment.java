package com.lanrotro.unityfilebrowser;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Headless fragment that addShortcutSAF adds: it opens the system folder picker, keeps the read and
 * write grant of the picked tree, so that fetchShortcutsSAF lists it, and hands the tree to the
 * callback. It removes itself once the picker has answered.
 */
public class DirectoryPickerFragment extends Fragment {
    private static final int REQUEST_CODE_PICK_DIRECTORY = 700002;

    private final FileBrowserDirectoryPickerCallback callback;

    public DirectoryPickerFragment(FileBrowserDirectoryPickerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE_PICK_DIRECTORY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PICK_DIRECTORY) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A canceled picker calls nothing back.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri treeUri = data.getData();
            getActivity().getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // the uri as fetchShortcutsSAF lists it: the tree's root folder, usable as a parent uri
            SAFEntry tree = SAFEntry.fromTreeUri(getActivity(), treeUri);
            callback.onDirectoryPicked(tree.getUri().toString(), tree.getName());
        }
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
