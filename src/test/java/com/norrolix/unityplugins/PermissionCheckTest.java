/*
 * Robolectric tests for how PermissionCheck handles READ_PHONE_STATE, and for Utils.getIMEI.
 * Without the permission, setting up the activity must request it and show no dialog, and a
 * granted result fed back must toast "Permission Granted!". When the permission is granted first,
 * setup must toast the "already" text instead. The IMEI test never starts the activity: it grants
 * the permission, seeds the shadow TelephonyManager with a device ID and expects getIMEI to return
 * that ID unchanged.
 */
package com.norrolix.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.evdeLia.bmobfunpro.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void asksForPhoneStateAndToastsTheAnswer() {
        PermissionCheck activity = Robolectric.buildActivity(PermissionCheck.class).setup().get();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowDialog.getLatestDialog());

        // Robolectric records the request but never answers it, so the test calls the result
        // callback itself, with request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Granted!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedPermissionIsToastedWithoutRationale() {
        // The permission is granted before the activity is built, so the check made during setup
        // already passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(PermissionCheck.class).setup();
        assertEquals("Permission (already) Granted!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deviceIdIsReadOncePhoneStateIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The ID is set on the shadow of the app's own TelephonyManager, which is where getIMEI
        // reads it from.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", new Utils().getIMEI(context));
    }
}
