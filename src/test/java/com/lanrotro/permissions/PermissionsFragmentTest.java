package com.lanrotro.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.lanrotro.stubs.SystemDialogs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Checking and asking for permissions, the system's dialog answered as the system would. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsFragmentTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    private Activity activity;
    private PermissionsFragment permissions;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // used at once, as a caller does: the fragment must be attached when getInstance returns
        permissions = PermissionsFragment.getInstance(activity);
    }

    @Test
    public void hasPermissionAnswersForEach() {
        assertSame(permissions, PermissionsFragment.getInstance(activity));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(permissions.hasPermission(CAMERA));
        assertFalse(permissions.hasPermission(STORAGE));
        assertArrayEquals(new boolean[] {true, false}, permissions.hasPermissions(new String[] {CAMERA, STORAGE}));
        assertEquals(0, permissions.hasPermissions(null).length);
    }

    @Test
    public void requestPermissionReportsTheAnswer() {
        int[][] answer = new int[1][];
        assertFalse(permissions.requestedPermissionBefore(STORAGE));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        permissions.requestPermission(new String[] {CAMERA, STORAGE}, (names, results) -> answer[0] = results);
        SystemDialogs.answerPermissions(activity, true, false);
        assertArrayEquals(new int[] {1, 0}, answer[0]);
        assertTrue(permissions.requestedPermissionBefore(STORAGE));
        assertTrue(permissions.shouldShowRational(STORAGE));
        assertTrue(permissions.hasPermission(CAMERA));

        // denied where no rationale is to be shown: the user asked not to be asked again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        permissions.requestPermission(new String[] {STORAGE}, (names, results) -> answer[0] = results);
        SystemDialogs.answerPermissions(activity, false);
        assertArrayEquals(new int[] {2}, answer[0]);
    }
}
