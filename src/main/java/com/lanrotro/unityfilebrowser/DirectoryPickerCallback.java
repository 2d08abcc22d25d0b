/*
 * Declares a single-method listener that receives a picked location's URI and name as strings.
 */
package com.lanrotro.unityfilebrowser;

public interface DirectoryPickerCallback {
	void onDirectoryPicked(String uri, String name);
}
