/*
 * Test-tree stand-in for the native part of android.app.NativeActivity: its onCreate loads Unity's
 * native library through dalvik's class loader, which Robolectric has not. Here onCreate and
 * onDestroy run only Activity's own, so MyNativeActivity starts as on a device.
 */
package com.norrolix.unityplugins;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    /**
     * Robolectric injects the activity this shadow stands for, so the calls below act on that
     * object.
     */
    @RealObject
    private NativeActivity realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // This calls Activity.onCreate itself on the real object. A plain call would dispatch back
        // into the shadowed onCreate and recurse.
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @Implementation
    protected void onDestroy() {
        // Activity's own teardown still runs here; only NativeActivity's part is left out, as in
        // onCreate.
        reflector(ActivityReflector.class, realActivity).onDestroy();
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);

        @Direct
        void onDestroy();
    }
}
