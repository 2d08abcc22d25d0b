package com.lanrotro.unityfilebrowser;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FileBrowser {
    /**
     * Callers receive these as plain ints, so changing a value changes what an existing result
     * number means.
     */
    public static final int FILE_SYSTEM_OPERATION_RESULT_UNKNOWN_ERROR = 0;
    public static final int FILE_SYSTEM_OPERATION_RESULT_SUCCESS = 1;
    public static final int FILE_SYSTEM_OPERATION_RESULT_CANCELED = 2;
    public static final int FILE_SYSTEM_OPERATION_RESULT_EMPTY_FILE_NAME = 3;
    public static final int FILE_SYSTEM_OPERATION_RESULT_SAME_FILE_NAME = 4;
    public static final int FILE_SYSTEM_OPERATION_RESULT_FILE_ALREADY_EXISTS = 5;
    public static final int FILE_SYSTEM_OPERATION_RESULT_FILE_IN_USE = 6;
    public static final int FILE_SYSTEM_OPERATION_RESULT_INVALID_PATH_CHARS = 7;
    public static final int FILE_SYSTEM_OPERATION_RESULT_FILE_NOT_FOUND = 8;
    public static final int FILE_SYSTEM_OPERATION_RESULT_DIRECTORY_NOT_FOUND = 9;
    public static final int FILE_SYSTEM_OPERATION_RESULT_ARGUMENT_NULL = 10;
    public static final int FILE_SYSTEM_OPERATION_RESULT_ARGUMENT_EXCEPTION = 11;
    public static final int FILE_SYSTEM_OPERATION_RESULT_PATH_TOO_LONG = 12;
    public static final int FILE_SYSTEM_OPERATION_RESULT_UNAUTHORIZED_ACCESS = 13;
    public static final int FILE_SYSTEM_OPERATION_RESULT_NOT_SUPPORTED = 14;
    public static final int FILE_SYSTEM_OPERATION_RESULT_IDENTICAL_PATHS = 15;

    private static final String TAG = "FileBrowser AJC"; // used for logging
    /**
     * This builder is shared by every string-returning method and reset at its start, so those
     * calls must not run concurrently.
     */
    private static final StringBuilder stringBuilder = new StringBuilder(); // used to build return strings

    // active copy actions
    // holds all copy actions that have not finished yet
    private static LinkedList<CopyAction> copyActions = new LinkedList<>();

    // used non SAF (Android storage access framework)
    // returns all external storage directories in format name<:2>path<:1>name<:2>path...
    public static String getStorage() {
        // Result example: "Internal<:2>/storage/A<:1>External<:2>/storage/B". The primary storage
        // is always the first entry.
        File primaryStorageDirectory = Environment.getExternalStorageDirectory();
        String primaryStorage = primaryStorageDirectory.getAbsolutePath();
        stringBuilder.setLength(0);
        stringBuilder.append("Internal").append("<:2>").append(primaryStorage);

        final String[] directories = {
                "/storage", "/storage/removable", "/mnt", "/mnt/media_rw", "/removable", "/data"
        };
        int externalStorageCount = 0;
        for (int i = 0; i < directories.length; i++) {
            try {
                File[] files = new File(directories[i]).listFiles();
                // listFiles returns null for a missing or unreadable directory. The resulting
                // exception is caught below and only that directory is skipped.
                for (int j = 0; j < files.length; j++) {
                    Log.i(TAG, "file: " + files[j].getAbsolutePath());
                    File f = files[j];
                    if(!f.exists() || !f.isDirectory() || !f.canRead() ||
                            f.getAbsolutePath().equalsIgnoreCase(primaryStorage)){
                        continue;
                    }

                    String androidDir = f.getAbsolutePath() + File.separator + "Android";
                    // Only directories that contain an "Android" subfolder are taken as storage
                    // volumes.
                    if(!(new File(androidDir).exists())){
                        continue;
                    }

                    // avoid duplicate paths (e.g. if primary storage path is contained in one of directories)
                    try{
                        // The canonical comparison catches the primary storage reached through a
                        // symlink or alias, which the plain path comparison above misses.
                        if(primaryStorageDirectory.getCanonicalPath().equals(f.getCanonicalPath())){
                            continue;
                        }
                    }catch (Exception e){
                        continue;
                    }


                    // on most phones and setups this will be the external SD card
                    String storage = "External";
                    // Volumes are named in order of discovery: "External", then "External 1",
                    // "External 2".
                    if (externalStorageCount > 0) {
                        storage = "External " + externalStorageCount;
                    }
                    stringBuilder.append("<:1>").append(storage).append("<:2>").append(f.getAbsolutePath());
                    externalStorageCount++;
                }
            } catch (Exception e) {
                // if the directory does not exist
                // or permission does not exist etc
                // we get an exception here and can ignore it (just do not add a storage entry for it)
                continue;
            }
        }
        return stringBuilder.toString();
    }

    // returns whether to use SAF
    public static boolean useSAF(){
        // SAF is used from API 29 on, unless the app still runs with legacy external storage.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy();
    }

    // return components uri in format name<:2>uri<:1>name<:2>uri<:1>...[count]
    public static String fetchShortcutsSAF(Context context) {
        stringBuilder.setLength(0);
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        int c = 0;
        for (int i = 0; i < permissions.size(); i++) {
            UriPermission permission = permissions.get(i);

            // only count directories with read and write permission
            if (permission.isReadPermission() && permission.isWritePermission()) {
                SAFEntry entry = SAFEntry.fromTreeUri(context, permission.getUri());
                if(entry != null && entry.exists() && entry.isDirectory()){
                    stringBuilder.append(entry.getName()).append("<:2>").append(entry.getUri().toString()).append("<:1>");
                    c++;
                }
            }
        }
        // The count is always appended last. Two shortcuts give "A<:2>u1<:1>B<:2>u2<:1>2", and
        // none gives "0".
        stringBuilder.append(c);
        return stringBuilder.toString();
    }

    // adds a new shortcut for a given directory
    public static void addShortcutSAF(Context context, FileBrowserDirectoryPickerCallback callback) {
        // create new directory picker for this activity and add it to the context
        DirectoryPickerFragment directoryPicker = new DirectoryPickerFragment(callback);

        // context must be an Activity, otherwise the cast throws. Container id 0 adds the picker
        // as a fragment without a view. The commit is asynchronous, so the picker reports through
        // the callback later.
        Activity activity = (Activity) context;
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(0, directoryPicker);
        fragmentTransaction.commit();
    }

    // remove a shortcut to a folder
    // the only thing that really does anything is revokeUriPermission
    public static boolean removeShortcutSAF(Context context, String uri){
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        final int mode =  Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        Log.i(TAG, "raw uri: " + uri);
        for (int i = 0; i < permissions.size(); i++) {
            UriPermission permission = permissions.get(i);


            String permissionUri =  permission.getUri().toString();
            Uri uriToRemove = Uri.parse(uri);
            Log.i(TAG, "current uri: " + permissionUri);
            Log.i(TAG, "remove uri: " + uriToRemove);
            // This is a prefix match. A uri inside a granted tree also matches the tree's grant,
            // so that whole tree is revoked. Only the first matching grant is handled.
            if(uri.startsWith(permissionUri) ){
                context.revokeUriPermission(permission.getUri(), mode);
                return true;
            }
        }
        Log.i(TAG, "Shortcut with uri " + uri + " was not removed (not found)");
        return false;
    }

    // check if file (not directory) with name fileName exists
    public static boolean fileExistsSAF(Context context, String path) {
        SAFEntry entry = new SAFEntry(context, Uri.parse(path));
        return entry.exists() && !entry.isDirectory();
    }

    // check if file (not directory) with name fileName exists in directory
    public static boolean fileExistsSAF(Context context, String path, String fileName){
        SAFEntry dir = new SAFEntry(context, Uri.parse(path));
        ArrayList<SAFEntry> entriesInDir = dir.listEntries();
        for(SAFEntry e : entriesInDir){
            if(!e.isDirectory() && e.getName().equals(fileName)){
                return true;
            }
        }
        return false;
    }

    // check if directory exists
    public static boolean directoryExistsSAF(Context context, String path){
        SAFEntry dir = new SAFEntry(context, Uri.parse(path));
        return dir.exists() && dir.isDirectory();
    }

    // check if directory exists in folder
    public static boolean directoryExistsSAF(Context context, String path, String directoryName){
        SAFEntry dir = new SAFEntry(context, Uri.parse(path));
        if(dir.exists() && dir.isDirectory()) {
            ArrayList<SAFEntry> list = dir.listEntries();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getName().equals(directoryName) && list.get(i).isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }

    // return list of all FileSystemEntries (files and folders) in folder in format
    // uri<:2>name<:2>mode<:1> (mode: d = directory, f = file), followed by the entry count
    public static String getEntriesInFolderSAF(Context context, String path){
        ArrayList<SAFEntry> entriesInDir = new SAFEntry(context, Uri.parse(path)).listEntries();
        stringBuilder.setLength(0);
        Log.i(TAG, "entires in dir: " + entriesInDir.size());
        for(int i = 0; i < entriesInDir.size(); i++){
            SAFEntry entry = entriesInDir.get(i);
            stringBuilder.append(entry.getUri().toString()).append("<:2>").append(entry.getName()).append("<:2>").append(entry.isDirectory() ? "d" : "f").append("<:1>");
        }
        // An empty folder yields "<:1>0", so the "<:1>" separator always appears before the count.
        // Two entries give "u1<:2>a<:2>f<:1>u2<:2>b<:2>d<:1>2".
        if(entriesInDir.size() == 0){
            stringBuilder.append("<:1>");
        }
        stringBuilder.append(entriesInDir.size());
        return stringBuilder.toString();
    }

    // returns number of entries in folder
    public static int getEntryCountInDirectorySAF(Context context, String path) {
        return new SAFEntry(context, Uri.parse(path)).getEntryCount();
    }

    // check if a directory is a subdirectory of another one
    // rootUri: any rootUri or result of fetchShortcutsSAF
    // directoryUri: any valid directory inside rootUri
    // returns 1 if exists, 0 otherwise
    public static int hasSubdirectory(Context context, String rootUri, String directoryUri){
        // This searches the whole tree depth-first, so its cost grows with every entry below
        // rootUri. Uris are compared by exact equality, not by document id.
        SAFEntry rootDir = new SAFEntry(context, Uri.parse(rootUri));
        Log.i(TAG, rootUri);
        Log.i(TAG, directoryUri);
        ArrayList<SAFEntry> entriesInDir = rootDir.listEntries();
        for(int i = 0; i < entriesInDir.size(); i++){
            // check if uri of current subfolder equals uri of searched subfolder
            if(entriesInDir.get(i).getUri().equals(Uri.parse(directoryUri))){
                return 1;
            }
            // check if current subfolder is root dir of searched subfolder
            if(entriesInDir.get(i).isDirectory()){
                if(hasSubdirectory(context, entriesInDir.get(i).getUri().toString(), directoryUri) == 1){
                    return 1;
                }
            }
        }
        return 0;
    }

    public static boolean isSubdirectory(Context context, String childPath, String rootPath){

        Uri childUri, rootUri;
        // A path containing "://" is taken as a uri. Anything else is turned into a file uri so
        // both kinds can be listed and compared: uris by document id, file uris by path.
        if(childPath.contains("://")){
            // if it contains "://" we assume it is a uri already
            childUri = Uri.parse(childPath);
        } else{
            childUri = DocumentFile.fromFile(new File(childPath)).getUri();
        }
        if(rootPath.contains("://")){
            rootUri = Uri.parse(rootPath);
        } else{
            rootUri = DocumentFile.fromFile(new File(rootPath)).getUri();
        }
        SAFEntry rootDir = new SAFEntry(context, rootUri);
        Log.i(TAG, rootPath);
        Log.i(TAG, childPath);
        ArrayList<SAFEntry> entriesInDir = rootDir.listEntries();
        for(int i = 0; i < entriesInDir.size(); i++){
            // check if uri of current subfolder equals uri of searched subfolder

            if(isSameFileSystemEntrySAF(context, entriesInDir.get(i).getUri(), childUri)){
                return true;
            }
            // check if current subfolder is root dir of searched subfolder
            if(entriesInDir.get(i).isDirectory()){
                // childPath is passed on unchanged, so it is converted again at each level of the
                // recursion.
                if(isSubdirectory(context, childPath, entriesInDir.get(i).getUri().toString())){
                    return true;
                }
            }
        }

        return false;

    }


    public static String getAccessibleParentDirectory(Context context, String childUri){
        try {
            Log.i(TAG, "get parent dir for " + childUri);
            if(!childUri.contains("://")){
                // not SAF
                String parent = new File(childUri).getParent();
                // File.getParent is null for a root or a bare name. Callers get "" for non-SAF
                // paths and null for SAF failures.
                if(parent == null){
                    parent = "";
                }
                return parent;
            } else {
                // SAF

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                    return null;
                } else{
                    try {
                        DocumentsContract.Path uriPath = DocumentsContract.findDocumentPath(context.getContentResolver(), Uri.parse(childUri));
                        Log.i(TAG, "raw uri path " + uriPath);
                        if (uriPath != null) {
                            String parentUri = null;
                            String splitCandidate;
                            List<String> segments = uriPath.getPath();

                            if(segments != null && segments.size() > 0) {
                                if(segments.size() > 1) {
                                    // With several path segments, the second-to-last document id
                                    // is the parent. It is encoded so it can be spliced into the
                                    // uri string below.
                                    parentUri = Uri.encode(segments.get(segments.size() - 2));
                                } else {
                                    splitCandidate = segments.get(0);
                                    int splitIndex = splitCandidate.lastIndexOf('/');
                                    int parentSplitIndex = splitCandidate.lastIndexOf(':');

                                    // split at last slash or right after the volume separator, whichever comes later
                                    splitIndex = Math.max(splitIndex, parentSplitIndex + 1);
                                    if (splitIndex > 0) {
                                        parentUri = Uri.encode(splitCandidate.substring(0, splitIndex));
                                    }
                                }
                                if(parentUri != null && parentUri.length() > 0) {
                                    // we accept absolute child folder paths, so we have to do some extra work here...
                                    splitCandidate = childUri;
                                    int splitIndex = splitCandidate.lastIndexOf('/') + 1;
                                    if (splitIndex > 0) {
                                        splitCandidate = splitCandidate.substring(0, splitIndex);
                                        parentUri = splitCandidate + parentUri;

                                        // Rejecting a result equal to childUri stops a root entry
                                        // from being reported as its own parent. The existence
                                        // check makes a parent outside the granted tree fall
                                        // through to the string fallback.
                                        if(!parentUri.equals(childUri) && directoryExistsSAF(context, parentUri)){
                                            return parentUri;
                                        }
                                    }
                                }
                            }
                        }
                    }catch(Exception e) {
                        Log.e(TAG, "Exception:", e);
                    }
                    // fallback if no segmented parent path could be extracted or if it points to a non existing path
                    int splitIndex = childUri.lastIndexOf("%3A");

                    if (splitIndex >= 0) {
                        splitIndex += 3; // length of split string

                        // check with outer path segment path
                        splitIndex = Math.max(Math.max(childUri.lastIndexOf('/'), childUri.lastIndexOf("%2F")), splitIndex);

                        String parentUri = childUri.substring(0, splitIndex);

                        if(directoryExistsSAF(context, parentUri)) {
                            return parentUri;
                        }
                    }
                }
            }
        } catch (Exception e){
            Log.e(TAG, "Exception:", e);
        }
        return null;
    }


    public static String createFolderSAF(Context context, String parentUri, String name){
        Uri parent = Uri.parse(parentUri);

        SAFEntry parentDir = new SAFEntry(context, parent);
        if(parentDir.exists() && parentDir.isDirectory()) {
            // check if folder exists, if so, return its uri
            ArrayList<SAFEntry> entriesInDir = parentDir.listEntries();
            for(int i = 0; i < entriesInDir.size(); i++){
                // An existing directory with that name is returned as is, which makes the call
                // idempotent. A file with the same name does not count.
                if(entriesInDir.get(i).getName().equals(name) && entriesInDir.get(i).isDirectory()){
                    return entriesInDir.get(i).getUri().toString();
                }
            }

            // if not, create it
            try {
                Uri newDir = DocumentsContract.createDocument(context.getContentResolver(), parent, DocumentsContract.Document.MIME_TYPE_DIR, name);
                return newDir == null ? null : newDir.toString();
            }catch (Exception e){
                Log.e(TAG, "Exception:", e);
            }
        }
        return null;
    }

    public static String createFileSAF(Context context, String parentUri, String name) {
        Uri newFileUri = createFileSAFReturnUri(context, parentUri, name);
        return newFileUri == null ? null : newFileUri.toString();
    }

    // creates a new (empty) file in the directory specified by parentUri
    // if a file with the same name exists, it returns the uri of that file
    public static Uri createFileSAFReturnUri(Context context, String parentUri, String name) {
        SAFEntry parentDir = new SAFEntry(context, Uri.parse(parentUri));
        if(parentDir.exists() && parentDir.isDirectory()) {
            // check if file already exists, if so return uri
            ArrayList<SAFEntry> entriesInDir = parentDir.listEntries();
            for(int i = 0; i < entriesInDir.size(); i++){
                if(entriesInDir.get(i).getName().equals(name) && !entriesInDir.get(i).isDirectory()){
                    return entriesInDir.get(i).getUri();
                }
            }

            // get mime type from extension
            int periodIndex = name.lastIndexOf('.');
            String extension = "";
            if(periodIndex >= 0){
                extension = name.substring(periodIndex + 1);
            }
            String mime = null;
            if(extension.length() > 0){
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // Lowercasing with Locale.ENGLISH keeps locale-specific case rules from changing
                // the lookup key.
                mime = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
            }
            if(mime == null || mime.length() == 0){
                // Unknown or missing extensions fall back to a generic binary type.
                mime = "application/octet-stream";
            }
            try {
                // create file
                return DocumentsContract.createDocument(context.getContentResolver(), Uri.parse(parentUri), mime, name);
            } catch (Exception e){
                Log.e(TAG, "Exception:", e);
            }
        } else{
            Log.e(TAG, "Creating file failed. Directory " + parentUri + " does not exist");
        }
        return null;
    }

    // writes bytes to file, opened with the given mode
    public static void writeBytesToFileSAF(Context context, String fileUri, String mode, byte[] data) {
        try {
            // mode is passed straight to openOutputStream, for example "w" or "wa". Failures are
            // only logged; the caller is not told.
            OutputStream stream = context.getContentResolver().openOutputStream(Uri.parse(fileUri), mode);

            if(stream != null){
                try {
                    stream.write(data, 0, data.length);
                } finally {
                    stream.close();
                }
            }
        } catch (Exception e){
            Log.e(TAG, "Exception:", e);
        }
    }

    // writes text to file, opened with the given mode
    public static void writeTextToFileSAF(Context context, String fileUri, String mode, String content) {
        try {
            OutputStream stream = context.getContentResolver().openOutputStream(Uri.parse(fileUri), mode);
            // The PrintWriter encodes with the platform default charset. Write errors after this
            // point are kept inside PrintWriter and do not reach the catch.
            PrintWriter w = new PrintWriter(stream);
            w.print(content);
            if(stream != null){
                w.close();
                stream.close();
            }
        } catch (Exception e){
            Log.e(TAG, "Exception:", e);
        }
    }

    // returns null if operation failed
    public static byte[] readBytesFromFileSAF(Context context, String fileUri){
        try {
            InputStream stream = context.getContentResolver().openInputStream(Uri.parse(fileUri));
            if(stream == null){
                return null;
            }
            try{
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                long totalBytesRead = 0;
                int n;
                // A read of 0 or -1 ends the loop. totalBytesRead is a long so it can be checked
                // against the array size limit.
                while ((n = stream.read(buffer)) > 0) {
                    totalBytesRead += n;
                    // we currently can't read every element of arrays
                    // that have more elements than max of 32 bit integer
                    if(totalBytesRead > Integer.MAX_VALUE){
                        Log.e(TAG, "Can't read all bytes from file because file contains more bytes than max length of byte array");
                        return null;
                    }
                    bytesOut.write(buffer, 0, n);
                }
                return bytesOut.toByteArray();
            } finally {
                if(stream != null) {
                    stream.close();
                }

            }
        } catch (IOException e){
            Log.e(TAG, "Exception:", e);
        }
        return null;
    }


    // returns null if operation failed
    public static String readTextFromFileSAF(Context context, String fileUri){
        try {
            InputStream stream = context.getContentResolver().openInputStream(Uri.parse(fileUri));
            if(stream == null){
                return null;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                String line;
                StringBuilder text = new StringBuilder();
                // Each line is re-terminated with '\n'. "\r\n" therefore becomes "\n", a trailing
                // newline is added even if the file had none, and an empty file gives "".
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                return text.toString();
            } finally {
                if(stream != null) {
                    stream.close();
                }
            }
        } catch (IOException e){
            Log.e(TAG, "Exception:", e);
        }
        return null;
    }

    // return uri of renamed entry or null on failure
    public static String renameEntrySAF(Context context, String fileUri, String name){
        try{
            SAFEntry entry = new SAFEntry(context, Uri.parse(fileUri));
            // Renaming to the current name skips the provider call and returns the original uri.
            if(name.equals(entry.getName())){
                Log.i(TAG, "Did not rename entry (same name)");
                return fileUri;
            } else{
                // The uri returned by the rename is used because renaming can change the document
                // id.
                Uri newUri = DocumentsContract.renameDocument(context.getContentResolver(), Uri.parse(fileUri), name);
                return newUri == null ? null : newUri.toString();
            }
        } catch (Exception e){
            Log.e(TAG, "Exception:", e);
        }
        return null;
    }

    public static boolean deleteEntrySAF(Context context, String uri) {
        return deleteEntrySAF(context, Uri.parse(uri));
    }

    public static boolean deleteEntrySAF(Context context, Uri uri){
        try{
            // Any exception, such as a missing document or a lost grant, yields false.
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e){
            Log.e(TAG, "Exception:", e);
        }
        return false;
    }


   // copy source file to destination folder
    public static boolean copyFile(Context context, String sourcePath, String destinationPath, String destinationName, boolean overwriteIfExists, boolean deleteIfCanceled, int id, boolean arePathsOfSameFileSystemEntry, FileBrowserFileSystemOperationCallback callback){
        // The copy runs on the calling thread. Registering the action lets cancelCopy, called from
        // another thread, find it by id. The result is always true; outcomes go through the
        // callback.
        CopyAction action = new CopyAction(context, id);
        synchronized (copyActions) {
            copyActions.add(action);
        }
        action.copyFile(context, sourcePath, destinationPath, destinationName, overwriteIfExists, deleteIfCanceled, arePathsOfSameFileSystemEntry, callback);
        synchronized (copyActions) {
            copyActions.remove(action);
        }
        return true;
    }

    public static boolean cancelCopy(Context context, int id){
        boolean success = false;
        // Every action with this id is cancelled. The result is true if at least one was found.
        synchronized (copyActions) {
            for(int i = 0; i < copyActions.size(); i++){
                CopyAction action = copyActions.get(i);
                if(action.getPasteActionId() == id){
                    action.cancel();
                    success = true;
                }
            }
        }
        return success;
    }

    // returns whether or not source and target have the same document id
    public static boolean isSameFileSystemEntrySAF(Context context, Uri source, Uri target){
        // Only the document ids are compared; authority and tree part are ignored. A tree-based
        // uri and a plain document uri with the same id therefore count as the same entry. File
        // uris, made from plain paths, have no document id: they are the same when they are equal.
        if (ContentResolver.SCHEME_FILE.equals(source.getScheme()) || ContentResolver.SCHEME_FILE.equals(target.getScheme())) {
            return source.equals(target);
        }
        return DocumentsContract.getDocumentId(source).equals(DocumentsContract.getDocumentId(target));
    }

    // wrap raw string uris into Uris
    public static boolean isSameFileSystemEntrySAF(Context context, String sourceUri, String targetUri){
        return isSameFileSystemEntrySAF(context, Uri.parse(sourceUri), Uri.parse(targetUri));
    }

    // base version for regular (non SAF/URI) paths
    public static boolean isSameFileSystemEntryRegular(Context context, String sourcePath, String targetPath){

        // Files.isSameFile needs API 26. An IOException, for example for a missing path, falls
        // through to the comparison of their file uris below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return Files.isSameFile(Paths.get(sourcePath), Paths.get(targetPath));
            } catch (IOException e){
                Log.e(TAG, "Exception:", e);
            }
        }
        DocumentFile sourceFile = DocumentFile.fromFile(new File(sourcePath));
        DocumentFile targetFile = DocumentFile.fromFile(new File(targetPath));
        return isSameFileSystemEntrySAF(context, sourceFile.getUri(), targetFile.getUri());
    }

    // is same file system entry for any kind of path (regular or saf), see other overloads for more infos

    public static boolean isSameFileSystemEntry(Context context, String sourcePath, String targetPath) {
        // A SAF path and a regular path are never compared; such mixed pairs always return false.
        boolean sourcePathIsSAF = sourcePath.contains("://");
        boolean targetPathIsSAF = targetPath.contains("://");

        // we assume/make the following assumptions:
        // 1. both targetPath and sourcePath point to an existing item (we can only write to directories we have permissions to anyway)
        // 2. no SAF paths are passed on devices with api level < 21
        // 3. there can only be one URI that points to any possible absolute string path on the primary external device (sdcard/emulated/0)

        if(sourcePathIsSAF) {
            if(targetPathIsSAF) {
                // both paths are SAF
                return isSameFileSystemEntrySAF(context, sourcePath, targetPath);
            } else {
                // source path is SAF, target path is *not* SAF
                Log.e(TAG, "Can't check if SAF file " + sourcePath + " and non SAF file " + targetPath + " are identical. It is assumed that they are not identical.");
            }
        } else {
            // source is *not* SAF

            if(targetPathIsSAF) {
                // source path is *not* SAF, target path is SAF

                Log.e(TAG, "Can't check if SAF file " + targetPath + " and non SAF file " + sourcePath + " are identical. It is assumed that they are not identical.");

            } else {
                // both paths are *not* SAF
                return isSameFileSystemEntryRegular(context, sourcePath, targetPath);
            }
        }
        return false;
    }

    // checks whether the child fileName in directory and targetPath refer to the same file system item
    // SAF paths can only be compared with SAF paths and regular paths with regular paths
    public static boolean isSameFileSystemEntry(Context context, String directory, String fileName, String targetPath){
        boolean directoryIsSAF = directory.contains("://");
        boolean targetPathIsSAF = targetPath.contains("://");
        Log.i(TAG, "is same entry: ");
        Log.i(TAG, "dir: " + directory + " child: " + fileName);

        Log.i(TAG, "path2: " + targetPath);
        // we assume/make the following assumptions:
        // 1. both targetPath and sourcePath point to an existing item (we can only write to directories we have permissions to anyway)
        // 2. no SAF paths are passed on devices with api level < 21
        // 3. there can only be one URI that points to any possible absolute string path on the primary external device (sdcard/emulated/0)
        if(directoryIsSAF) {
            // An Error is thrown here rather than an Exception, so catch(Exception) blocks in
            // callers do not absorb it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // we got a SAF link on a device with API level below 21 (which is not supported in general)
                throw new Error("Path " + directory + " is a SAF path, but min Android SDK does not support SAF.");
            }
            // get the uri of the child entry in the SAF directory
            Uri targetPathSAF = getChildUriSAF(context, directory, fileName);

            // A child name that is not found in the directory means the entries cannot be the
            // same.
            if(targetPathSAF == null){
                return false;
            }
            if(targetPathIsSAF) {
                // source path is SAF, target path is also SAF
                return isSameFileSystemEntrySAF(context, targetPathSAF, Uri.parse(targetPath));

            } else {
                // target path is *not* SAF
                Log.e(TAG, "Can't check if SAF file " + targetPathSAF + " and non SAF file " + targetPath + " are identical. It is assumed that they are not identical.");
            }
        } else {
            // if not a uri we know for sure we have an absolute path already

            File sourcePath = new File(directory, fileName);
            if(targetPathIsSAF){
                // source path is a normal absolute string path
                // but target path is a SAF...

                Log.e(TAG, "Can't check if SAF file " + targetPath + " and non SAF file " + sourcePath.getAbsolutePath() + " are identical. It is assumed that they are not identical.");

            } else {
                // both are absolute string paths, so they can be compared directly
                return isSameFileSystemEntryRegular(context, sourcePath.getAbsolutePath(), targetPath);
            }
        }
        return false;
    }

    // returns the uri of the entry with display name child in the tree directory treeUri
    // or null if it was not found or the query failed
    public static Uri getChildUriSAF(Context context, String treeUri, String child){
        Cursor c = null;
        Uri parent = Uri.parse(treeUri);
        final ContentResolver resolver = context.getContentResolver();
        // treeUri must be a tree uri whose document id names a directory. The children are queried
        // through the same tree grant.
        final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parent, DocumentsContract.getDocumentId(parent));
        try {
            c = resolver.query(childrenUri, new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME
            }, null, null, null);

            // A null cursor throws here and is caught below, so a failed query also returns null.
            // Indices 0 and 1 follow the projection order above, and the first exact display-name
            // match wins.
            while(c.moveToNext()){
                final String name = c.getString(1);
                if(name.equals(child)){
                    final String documentId = c.getString(0);
                    return DocumentsContract.buildDocumentUriUsingTree(parent, documentId);
                }
            }
            return null;
        } catch(Exception e) {
            Log.w(TAG, "Failed query: " + e);
            return null;
        } finally {
            // The cursor is closed on every path, including early returns and failed queries.
            if(c != null){
                try {
                    c.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
        }
    }

}
