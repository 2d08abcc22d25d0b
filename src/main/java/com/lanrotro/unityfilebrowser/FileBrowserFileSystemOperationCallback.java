/*
 * Receives the integer result code when a file system operation ends.
 */
package com.lanrotro.unityfilebrowser;

public interface FileBrowserFileSystemOperationCallback {
    void onFinished(int resultCode);
}
