package com.lanrotro.unityfilebrowser;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

/**
 * A file or folder of a granted SAF tree, read through the ContentResolver by DocumentFile. A file
 * uri, as isSubdirectory makes from a plain path, is read from the file system the same way.
 */
public class SAFEntry {
    private final DocumentFile document;

    public SAFEntry(Context context, Uri uri) {
        // A tree uri names the tree's root folder, or the document it holds after "/document/".
        this(ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? DocumentFile.fromFile(new File(uri.getPath()))
                : DocumentsContract.isTreeUri(uri) ? DocumentFile.fromTreeUri(context, uri)
                : DocumentFile.fromSingleUri(context, uri));
    }

    private SAFEntry(DocumentFile document) {
        this.document = document;
    }

    // returns null on devices without SAF trees (below API 21)
    public static SAFEntry fromTreeUri(Context context, Uri treeUri) {
        DocumentFile tree = DocumentFile.fromTreeUri(context, treeUri);
        return tree == null ? null : new SAFEntry(tree);
    }

    public boolean exists() {
        return document.exists();
    }

    public boolean isDirectory() {
        return document.isDirectory();
    }

    public String getName() {
        return document.getName();
    }

    public Uri getUri() {
        return document.getUri();
    }

    // the files and folders directly inside this folder; empty for a file or a missing folder
    public ArrayList<SAFEntry> listEntries() {
        ArrayList<SAFEntry> entries = new ArrayList<>();
        for (DocumentFile child : document.listFiles()) {
            entries.add(new SAFEntry(child));
        }
        return entries;
    }

    public int getEntryCount() {
        return document.listFiles().length;
    }
}
