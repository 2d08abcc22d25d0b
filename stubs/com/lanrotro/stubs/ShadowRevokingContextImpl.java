package com.lanrotro.stubs;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * On a device, Context.revokeUriPermission by the app that holds a grant drops its persisted grant
 * too; Robolectric's leaves the persisted grants as they were. This does what the device does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowRevokingContextImpl extends ShadowContextImpl {
    @Implementation
    protected void revokeUriPermission(Uri uri, int modeFlags) {
        // Grants given to other apps stay; only this app's persisted grant is released.
        RuntimeEnvironment.getApplication().getContentResolver().releasePersistableUriPermission(uri, modeFlags);
    }
}
