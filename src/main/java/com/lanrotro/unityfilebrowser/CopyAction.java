/*
 * Copies one file where either side may be a content URI (any path containing "://") or a plain
 * file path, and picks one of four routines from the two paths. Each routine streams the data in
 * 4096-byte chunks. Before each write it checks a volatile flag that cancel() may set from another
 * thread. Outcomes go to the callback: 1 copied, 0 failed, 2 canceled, 5 the destination exists
 * and overwriting is off, 15 the source and destination are the same entry. The boolean result is
 * true only when the copy completed.
 */
package com.lanrotro.unityfilebrowser;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyAction {
    private Context context;
    private int pasteActionId;

    public CopyAction(Context context, int pasteActionId) {
        this.context = context;
        this.pasteActionId = pasteActionId;
    }

    /**
     * Data is read and written in chunks of this size. Example: a 10000-byte file takes reads of
     * 4096, 4096 and 1808 bytes, and cancellation is checked before each write.
     */
    private final int BUFFER_SIZE = 4096;
    private static final String TAG = "FB AAR Copy Action";
    private volatile boolean cancelFlag = false;

    public boolean copyFile(Context context, String sourcePath, String destinationPath, String destinationName, boolean overwriteIfExists, boolean deleteIfCanceled, boolean arePathsOfSameFileSystemEntry, FileBrowserFileSystemOperationCallback cb) {
        boolean sourcePathIsSAF = sourcePath.contains("://");
        boolean destinationPathIsSAF = destinationPath.contains("://");

        if (sourcePathIsSAF) {
            if (destinationPathIsSAF) {
                // copy a file in saf to saf
                return copySAFFile(context, sourcePath, destinationPath, destinationName, overwriteIfExists, deleteIfCanceled, arePathsOfSameFileSystemEntry, cb);
            } else {
                // copy a file in saf outside of saf
                return copySAFFileToRegularFile(context, sourcePath, destinationPath, destinationName, overwriteIfExists, deleteIfCanceled, cb);
            }
        } else {
            if (destinationPathIsSAF) {
                // copy a file from outside of saf to saf
                return copyRegularFileToSAFFile(context, sourcePath, destinationPath, destinationName, overwriteIfExists, deleteIfCanceled, cb);
            } else {
                // copy a file outside of saf to outside of saf
                return copyRegularFile(context, sourcePath, destinationPath, destinationName, overwriteIfExists, deleteIfCanceled, arePathsOfSameFileSystemEntry, cb);
            }
        }
    }

    public boolean copySAFFile(Context context, String sourcePath, String destinationPath, String destinationName, boolean overwriteIfExists, boolean deleteIfCanceled, boolean arePathsOfSameFileSystemEntry, FileBrowserFileSystemOperationCallback cb) {
        try {
            // The existence check runs only when overwriting is off; with overwriting on, the
            // routine goes on to create or reuse the target.
            if (!overwriteIfExists) {
                if (FileBrowser.fileExistsSAF(context, destinationPath, destinationName)) {
                    cb.onFinished(5);
                    return false;
                }
            }

            Uri sourceUri = Uri.parse(sourcePath);
            // The source is opened before the target is created. A provider that returns null
            // leads to code 0 with nothing created.
            InputStream in = context.getContentResolver().openInputStream(sourceUri);

            if (in != null) {
                Uri outUri = FileBrowser.createFileSAFReturnUri(context, destinationPath, destinationName);

                if (outUri != null) {
                    // This check must come before the output is opened in "rwt" mode. That mode
                    // truncates the target, which here would also be the source.
                    if (arePathsOfSameFileSystemEntry && FileBrowser.isSameFileSystemEntrySAF(context, sourceUri, outUri)) {
                        Log.e(TAG, "Failed to copy " + sourcePath + ". " + sourcePath + " and " + outUri + " are identical");
                        in.close();
                        cb.onFinished(15);
                        return false;
                    }
                } else {
                    Log.e(TAG, "Failed to copy " + sourcePath + ". Could not create file at target location.");
                    in.close();
                    cb.onFinished(0);
                    return false;
                }

                try {
                    // "rwt" opens the target for writing and truncates it, so no bytes from an
                    // older, longer file remain after the copy.
                    OutputStream out = context.getContentResolver().openOutputStream(outUri, "rwt");

                    if (out != null) {
                        try {
                            byte[] buf = new byte[BUFFER_SIZE];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                // Cancellation leaves only the chunks written before this point.
                                // The output is closed before the entry is deleted.
                                if (cancelFlag) {
                                    out.close();
                                    if (deleteIfCanceled) {
                                        FileBrowser.deleteEntrySAF(context, outUri);
                                    }

                                    cb.onFinished(2);
                                    return false;
                                }

                                out.write(buf, 0, len);
                            }

                            cb.onFinished(1);
                        } finally {
                            out.close();
                        }
                    } else {
                        in.close();
                        cb.onFinished(0);
                        return false;
                    }
                } finally {
                    in.close();
                }

                return true;
            } else {
                cb.onFinished(0);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            cb.onFinished(0);
            return false;
        }
    }

    public boolean copySAFFileToRegularFile(Context context, String sourcePath, String destinationPath, String destinationName, boolean overwriteIfExists, boolean deleteIfCanceled, FileBrowserFileSystemOperationCallback cb) {
        try {
            // The destination is the file named destinationName inside the destinationPath
            // directory.
            File destinationFile = new File(destinationPath, destinationName);

            if (!overwriteIfExists) {
                if (destinationFile.exists()) {
                    cb.onFinished(5);
                    return false;
                }
            }

            Uri sourceUri = Uri.parse(sourcePath);
            InputStream in = context.getContentResolver().openInputStream(sourceUri);

            if (in != null) {
                try {
                    // Opening with append set to false truncates an existing file, matching "rwt"
                    // on the SAF side.
                    try (FileOutputStream out = new FileOutputStream(destinationFile, false)){
                        byte[] buf = new byte[BUFFER_SIZE];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            if (cancelFlag) {
                                // Closed before deletion so the file handle is released. The
                                // try-with-resources close that follows on return has no further
                                // effect.
                                out.close();

                                if (deleteIfCanceled) {
                                    try {
                                        // File.delete reports failure through its return value,
                                        // which is not checked here.
                                        destinationFile.delete();
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                cb.onFinished(2);
                                return false;
                            }
                            out.write(buf, 0, len);
                        }

                        cb.onFinished(1);
                    }
                } finally {
                    in.close();
                }
            } else {
                Log.e(TAG, "Failed to copy " + sourcePath + ". Could not open the file.");
                cb.onFinished(0);
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            cb.onFinished(0);
            return false;
        }
    }

    public boolean copyRegularFileToSAFFile(Context context, String sourcePath, String destinationPath, String destinationName, boolean overwriteIfExists, boolean deleteIfCanceled, FileBrowserFileSystemOperationCallback cb) {
        try {
            if (!overwriteIfExists) {
                if (FileBrowser.fileExistsSAF(context, destinationPath, destinationName)) {
                    cb.onFinished(5);
                    return false;
                }
            }

            // The target is created before the source is opened, so a missing source file leads to
            // code 0 through the outer catch.
            Uri destinationFileUri = FileBrowser.createFileSAFReturnUri(context, destinationPath, destinationName);

            if (destinationFileUri != null) {
                // FileInputStream throws if the source cannot be opened, and the outer catch turns
                // this into code 0.
                try (InputStream in = new FileInputStream(sourcePath)) {
                    OutputStream out = context.getContentResolver().openOutputStream(destinationFileUri, "rwt");

                    if (out != null) {
                        try {
                            byte[] buf = new byte[BUFFER_SIZE];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                if (cancelFlag) {
                                    out.close();
                                    if (deleteIfCanceled) {
                                        FileBrowser.deleteEntrySAF(context, destinationFileUri);
                                    }

                                    cb.onFinished(2);
                                    return false;
                                }
                                out.write(buf, 0, len);
                            }

                            cb.onFinished(1);
                        } finally {
                            out.close();
                        }
                    } else {
                        in.close();
                        cb.onFinished(0);
                        return false;
                    }
                }

                return true;
            } else {
                Log.e(TAG, "Failed to copy " + sourcePath + ". Could not create file at target location.");
                cb.onFinished(0);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            cb.onFinished(0);
            return false;
        }
    }

    public boolean copyRegularFile(Context context, String sourcePath, String destinationPath, String destinationName, boolean overwriteIfExists, boolean deleteIfCanceled, boolean arePathsOfSameFileSystemEntry, FileBrowserFileSystemOperationCallback cb) {
        try {
            File destinationFile = new File(destinationPath, destinationName);

            if (!overwriteIfExists) {
                if (destinationFile.exists()) {
                    cb.onFinished(5);
                    return false;
                }
            }

            // The source is opened first, so a missing source fails with code 0 before the
            // destination is touched.
            try (InputStream in = new FileInputStream(sourcePath)) {
                // Checked before opening the output, which would truncate the destination
                if (arePathsOfSameFileSystemEntry && destinationFile.exists() && FileBrowser.isSameFileSystemEntryRegular(context, sourcePath, destinationFile.getAbsolutePath())) {
                    Log.e(TAG, "Failed to copy " + sourcePath + ". " + sourcePath + " and " + destinationFile + " are identical");
                    cb.onFinished(15);
                    return false;
                }

                try (FileOutputStream out = new FileOutputStream(destinationFile, false)){
                    byte[] buf = new byte[BUFFER_SIZE];
                    int len;
                    // An empty source skips the loop, leaving an empty destination and reporting
                    // 1.
                    while ((len = in.read(buf)) > 0) {
                        if (cancelFlag) {
                            out.close();

                            if (deleteIfCanceled) {
                                try {
                                    destinationFile.delete();
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            cb.onFinished(2);
                            return false;
                        }
                        out.write(buf, 0, len);
                    }

                    cb.onFinished(1);
                }
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            cb.onFinished(0);
            return false;
        }
    }

    /**
     * The flag is never cleared. Any copy still running, or started later through this object,
     * stops before its first write and reports 2.
     */
    public void cancel() {
        cancelFlag = true;
    }

    /**
     * Returns the id given at construction unchanged, so a caller can match callbacks to this
     * copy.
     */
    public int getPasteActionId() {
        return pasteActionId;
    }
}
