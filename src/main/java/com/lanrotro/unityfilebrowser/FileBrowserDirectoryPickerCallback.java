/*
 * Receives the path and display name of a directory the user picked.
 */
package com.lanrotro.unityfilebrowser;

public interface FileBrowserDirectoryPickerCallback {
    void onDirectoryPicked(String selectedDirectory, String selectedDirectoryName);
}
