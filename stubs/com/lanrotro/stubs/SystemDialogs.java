package com.lanrotro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.shadows.ShadowActivity;

/**
 * The system's folder picker and permission dialog are not here: these answer the intent that the
 * activity started for a result as the system would.
 */
public final class SystemDialogs {
    private SystemDialogs() {
    }

    // the folder picker: the picked tree, with read and write grants that may be persisted
    public static void pickFolder(Activity activity, Uri treeUri) {
        // The picker always returns RESULT_OK with this tree; unlike the system one, it is never
        // cancelled.
        answer(activity, new Intent().setData(treeUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    // the permission dialog: each permission asked for granted or denied, in order
    public static void answerPermissions(Activity activity, boolean... granted) {
        shadowOf(Looper.getMainLooper()).idle();
        String[] permissions = shadowOf(activity).peekNextStartedActivityForResult().intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // Entries of granted past the number of permissions asked are ignored.
            results[i] = granted[i] ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted[i]) {
                shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
            }
        }
        answer(activity, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private static void answer(Activity activity, Intent result) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
