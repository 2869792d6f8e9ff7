/*
 * Checks GCM registration and the hand-off of the token to Unity, and an upstream test message. It
 * also checks a received push turned into a notification through GcmBroadcastReceiver and
 * GcmIntentService, and a scheduled alarm. Registration and sending finish on other threads, so
 * waitFor polls the "Unity" and "GCM" logs. Each notification test expects exactly one
 * notification that opens MyNativeActivity.
 */
package com.norrolix.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final MyNativeActivity activity = Robolectric.buildActivity(MyNativeActivity.class).setup().get();

    /**
     * Polls every 20 ms and fails with "timed out" after 10 s. It never runs the main looper, so
     * it only suits conditions set from other threads.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Checks the one notification posted: its text, and that it opens the game. */
    private void assertNotification(String title, String text) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(title, shadowOf(notification).getContentTitle());
        assertEquals(text, shadowOf(notification).getContentText());
        // The content intent targets MyNativeActivity, so tapping the notification opens the game.
        assertEquals(MyNativeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void registersOnceAndHandsTheTokenToUnity() throws Exception {
        activity.registNotification("1234"); // "" or, once the thread has it, the new id
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MyNativeActivityTest.calls("Unity").contains("SetNotifyToken");
            }
        });
        // A second call returns the id registered the first time, the same one handed to Unity.
        String token = activity.registNotification("1234");
        assertTrue(MyNativeActivityTest.calls("Unity").contains("UnitySendMessage(LoginManager, SetNotifyToken, " + token + ")"));

        activity.unregistNotification();
        assertTrue(MyNativeActivityTest.calls("GCM").contains("unregister"));
        // After unregistering, registering again gives a different id.
        assertNotEquals(token, activity.registNotification("1234"));
    }

    @Test
    public void testMessageIsSentFromANewPlugin() throws Exception {
        // Uses a new NativePlugin rather than one held by the activity; the message goes out as id
        // 1 to sender 1234 at gcm.googleapis.com.
        new NativePlugin(activity).NotificationTest("1234");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MyNativeActivityTest.calls("GCM").contains("send 1 to 1234@gcm.googleapis.com");
            }
        });
    }

    @Test
    public void pushIsPostedAsNotification() {
        // Both extras are URL-encoded. The title decodes to "Hi, there", but "100%" has no two hex
        // digits after "%", so the message fails to decode.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName())
                .putExtra("title", "Hi%2C+there").putExtra("msg", "Come+back+100%");
        // Sent as an ordered broadcast, so the receiver's setResultCode has a result to set.
        activity.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent work = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());

        // The service is built and onHandleIntent called directly on the test thread, so the
        // notification is there without waiting.
        Robolectric.buildIntentService(GcmIntentService.class, work).create().get().onHandleIntent(work);
        assertNotification("Hi, there", "Come+back+100%"); // shown raw when it does not decode
    }

    @Test
    public void scheduledAlarmPostsTheLastTitle() {
        NativePlugin plugin = new NativePlugin(activity);
        // Two schedules leave one alarm. The later title and text replace the earlier ones, so
        // firing it posts "B" and "second".
        plugin.scheduleNotification(60000, "A", "first");
        plugin.scheduleNotification(60000, "B", "second");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The alarm's PendingIntent is fired by broadcasting its saved intent by hand.
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        activity.sendBroadcast(fired);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotification("B", "second");
    }
}
