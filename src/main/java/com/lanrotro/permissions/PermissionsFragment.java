/*
 * Acts as a headless, retained fragment that checks and requests runtime permissions for the
 * activity it is attached to. getInstance finds the fragment under a fixed tag or adds a new one.
 * requestPermission stores the callback in a static field and asks the system.
 * onRequestPermissionsResult then records each answered permission in the "PERMISSIONS_REQUESTED"
 * preferences, maps the results to the codes 0, 1 and 2, and passes them to that callback. Below
 * API 23 every check reports granted, and a request only logs an error.
 */
package com.lanrotro.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

public class PermissionsFragment extends Fragment {
    private static final String TAG = "PermissionsFragment";

    /**
     * Lets onRequestPermissionsResult tell its own results apart from other requests, which it
     * hands to the default handling.
     */
    private static final int REQUEST_CODE_ASK_PERMISSION = 700001;

    /**
     * These codes, not the PackageManager values, reach the callback. 2 means the permission was
     * denied and shouldShowRequestPermissionRationale returned false afterwards.
     */
    private static final int PERMISSION_DENIED_CODE = 0;
    private static final int PERMISSION_GRANTED_CODE = 1;
    private static final int PERMISSION_DENIED_DO_NOT_ASK_CODE = 2;

    /**
     * Returns null if creating or committing the fragment throws; otherwise returns the existing
     * or new fragment.
     */
    public static PermissionsFragment getInstance(Activity activity) {
        PermissionsFragment fragment = (PermissionsFragment)activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            try {
                Log.i(TAG, "Creating " + FRAGMENT_TAG);
                fragment = new PermissionsFragment();
                FragmentManager fm = activity.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(fragment, FRAGMENT_TAG);
                // Allowing state loss lets this run after the activity saved its state. The commit
                // is run at once on the main thread, so the fragment is attached when returned;
                // from another thread it is attached once the main thread has run the commit.
                ft.commitAllowingStateLoss();
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    fm.executePendingTransactions();
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed to create " + FRAGMENT_TAG + ":" + e.getMessage(), e);
                return null;
            }
        }
        return fragment;
    }
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the same fragment across activity recreation, so a later
        // lookup by tag finds it again.
        setRetainInstance(true);
    }

    private static final String FRAGMENT_TAG = "PermissionsFragment";
    /**
     * The field is static, so it is shared by all instances. Each requestPermission overwrites it,
     * and only the latest callback receives results.
     */
    private static PermissionsCallback permissionsCallback;

    public interface PermissionsCallback {
        void onRequestPermissionResult(String[] permissions, int[] result);
    }

    public boolean hasPermission(String permission) {
        Log.d(TAG, "Checking permission " + permission);
        // Before API 23, permissions are granted at install time, so the method returns true
        // without asking the activity.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null array gives an empty result. Otherwise each entry matches the permission at the same
     * index.
     */
    public boolean[] hasPermissions(String[] permissions) {
        if (permissions == null) {
            Log.w(TAG, "Permissions array was null");
            return new boolean[0];
        }

        boolean[] listResults = new boolean[permissions.length];

        for (int i = 0; i < listResults.length; i++) {
            Log.d(TAG, "Checking permission " + permissions[i]);
            listResults[i] = hasPermission(permissions[i]);
        }
        return listResults;
    }

    public boolean requestedPermissionBefore(String permission) {
        // Stays false until onRequestPermissionsResult has stored a result for this permission.
        return getActivity().getSharedPreferences("PERMISSIONS_REQUESTED", Context.MODE_PRIVATE).getBoolean(permission, false);
    }

	/**
	 * Always false below API 23, where no runtime prompt exists.
	 */
	public boolean shouldShowRational(String permission) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().shouldShowRequestPermissionRationale(permission);
	}

    public void requestPermission(String[] permissions, PermissionsCallback cb) {
        permissionsCallback = cb;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The answer arrives later in onRequestPermissionsResult with this request code, and
            // the callback is only called from there.
            requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSION);
        } else {
            Log.e(TAG, "Can't request permission with sdk version < 23");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode == REQUEST_CODE_ASK_PERMISSION) {
            // Example: results {GRANTED, DENIED} where the rationale check is false for the second
            // permission give {1, 2}.
            int[] resultsWithAPIVersionSpecifc = new int[results.length];
            for (int i = 0; i < results.length; i++ ) {
                // Every permission in the result is marked as requested, whether it was granted or
                // denied.
                SharedPreferences.Editor sp = getActivity().getSharedPreferences("PERMISSIONS_REQUESTED", Context.MODE_PRIVATE).edit();
                sp.putBoolean(permissions[i], true);
                sp.apply();

                if (results[i] == PackageManager.PERMISSION_GRANTED)
                    resultsWithAPIVersionSpecifc[i] = PERMISSION_GRANTED_CODE;
                else if (results[i] == PackageManager.PERMISSION_DENIED) {
                    resultsWithAPIVersionSpecifc[i] = PERMISSION_DENIED_CODE;
                    // The check runs after the denial, so false here is taken to mean the system
                    // will not prompt for this permission again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[i]))
                        resultsWithAPIVersionSpecifc[i] = PERMISSION_DENIED_DO_NOT_ASK_CODE;
                }
            }

            if (permissionsCallback != null) {
                permissionsCallback.onRequestPermissionResult(permissions, resultsWithAPIVersionSpecifc);
            } else {
                Log.w(TAG, "Permission callback is null");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }
}
