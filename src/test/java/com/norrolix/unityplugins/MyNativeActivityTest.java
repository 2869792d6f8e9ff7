/*
 * Covers MyNativeActivity and NativePlugin. The tests check hosting a UnityPlayer and passing
 * lifecycle, input and messages to it, detecting installed tools and a su file, and available
 * memory. They also check purchase signatures and the phone-state permission toasts. What reached
 * the engine is read back from the log under tag "Unity". Field initializers build a fresh
 * activity for every test.
 */
package com.norrolix.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MyNativeActivityTest {
    /**
     * setup() brings the activity to resumed, which is why "resume" is expected in the log.
     */
    private final ActivityController<MyNativeActivity> controller =
            Robolectric.buildActivity(MyNativeActivity.class).setup();
    private final MyNativeActivity activity = controller.get();

    /** What was logged under tag, e.g. "Unity" for what reached the engine, one call a line. */
    static String calls(String tag) {
        StringBuilder calls = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            calls.append(item.msg).append('\n');
        }
        return calls.toString();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void hostsUnityAndForwardsToIt() {
        assertTrue(shadowOf(activity).getContentView() instanceof UnityPlayer);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 2f, 0)));
        activity.onWindowFocusChanged(true);
        activity.onConfigurationChanged(new Configuration());
        activity.sendMessage("LoginManager", "SetNotifyToken", "token");
        // Pausing, stopping and destroying produce the "pause" and "quit" entries.
        controller.pause().stop().destroy();

        String calls = calls("Unity");
        // Each call is matched as a substring of the whole log, so order and extra entries do not
        // matter.
        for (String call : new String[]{"resume", "onKeyDown " + KeyEvent.KEYCODE_BUTTON_A, "injectEvent",
                "windowFocusChanged true", "configurationChanged", "UnitySendMessage(LoginManager, SetNotifyToken, token)",
                "pause", "quit"}) {
            assertTrue(call + " in\n" + calls, calls.contains(call));
        }
    }

    @Test
    public void findsHackToolsAndRoot() throws Exception {
        // "none" before anything is installed; the answer changes once the named package is
        // installed.
        assertEquals("none", activity.UseHackTools());
        install("eu.chainfire.supersu.pro");
        assertEquals("25", activity.UseHackTools());
        // A prefix is enough: "eu.chainfire" matches the installed "eu.chainfire.supersu.pro".
        assertTrue(activity.getInstalledPackage("eu.chainfire"));
        assertFalse(activity.getInstalledPackage("org.example.absent"));

        NativePlugin plugin = new NativePlugin(activity);
        assertEquals("/system/bin/su", plugin.RootFilesPath[0]); // where a rooted device has it
        File su = File.createTempFile("su-", null);
        su.deleteOnExit();
        // RootFilesPath is a public field, so the test points it at a temp file that exists, and
        // RootingCheck then reports true.
        plugin.RootFilesPath = new String[]{su.getPath()};
        assertTrue(plugin.RootingCheck());
    }

    @Test
    public void checksAvailableMemoryInMiB() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2048 MiB in bytes; checkMemory(2048) is true and checkMemory(2049) false, so the limit
        // is inclusive and counted in units of 1048576 bytes.
        memory.availMem = 2048L * 1048576L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertTrue(activity.checkMemory(2048));
        assertFalse(activity.checkMemory(2049));
    }

    @Test
    public void verifiesPurchaseSignature() throws Exception {
        // A fresh 1024-bit pair per run means the test needs no stored key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String signedData = "{\"orderId\":\"1\",\"productId\":\"gems\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(signedData.getBytes("UTF-8"));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        // The argument order is signedData, signature, publicKey, unlike Security.verifyPurchase,
        // which takes publicKey first.
        assertTrue(activity.verifyPurchase(signedData, signature, publicKey));
        assertFalse(activity.verifyPurchase(signedData.replace("gems", "coins"), signature, publicKey));
        assertFalse(activity.verifyPurchase(signedData, signature, "not a key"));
        // An empty signature is rejected before any decoding.
        assertFalse(activity.verifyPurchase(signedData, "", publicKey));
    }

    @Test
    public void phoneStatePermissionAnswerIsToasted() {
        NativePlugin plugin = new NativePlugin(activity);
        plugin.showPhoneStatePermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The answer for request code 1 is only shown as a toast after the main looper runs.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Permission Denied!", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission already granted, nothing is requested and the toast says so straight
        // away.
        plugin.showPhoneStatePermission();
        assertEquals("Permission (already) Granted!", ShadowToast.getTextOfLatestToast());
    }
}
