/*
 * Each pass builds the activity named by the current intent, prints whether it finished, what it
 * shows and its latest dialog, then takes the next intent it started. Intents without a component,
 * such as a browser VIEW, are printed and skipped, since they name no class to build. The loop
 * ends when an activity starts nothing further.
 */
package com.evdeLia.bmobfunpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: launches the app's launcher activity under Robolectric with the network
 * on, follows each activity that it starts, and prints what comes up. The Bmob tables are read
 * from -Dbmob.dir, e.g. mvn -B test -Dtest=StartApp -Dbmob.dir=stubs/bmob-tables/update
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (intent != null) {
            // The class must be on the test classpath and extend Activity; otherwise forName or
            // asSubclass throws and the run stops.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Passing the intent lets the new activity read the extras its caller set.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Started " + type.getName() + (activity.isFinishing() ? ", which finished" : ""));
            if (shadowOf(activity).getContentView() != null) {
                System.out.println("  on screen: " + shadowOf(activity).getContentView().getClass().getName());
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest dialog is looked at, and only while it is still showing.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
            intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                System.out.println("  asks the system: " + intent.getAction());
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }
}
