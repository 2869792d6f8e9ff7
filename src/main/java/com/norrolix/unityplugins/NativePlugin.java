/*
 * Exposes device-integrity checks, push-notification registration, local alarms, a memory check,
 * purchase verification and a phone-state permission prompt to a Unity game, all through the
 * activity held in the static currentActivity. The constructor sets that field, and almost every
 * method reads it, so an instance must exist before any call; a later instance replaces it for
 * all. UseHackTools scans installed package names first and falls back to launcher activities,
 * while RootingCheck runs a shell search first and falls back to fixed file paths. Registration
 * runs on a worker thread, saves the ID with the app's versionCode in shared preferences and posts
 * it to Unity.
 */
package com.norrolix.unityplugins;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NativePlugin {
    /**
     * Text form of the external storage directory, fixed once when the class loads.
     */
    public final static String ROOT_PATH = Environment.getExternalStorageDirectory() + "";
    /**
     * Probed by RootingCheck's second test through RootFilesPath. A path counts only when it
     * exists and is a regular file, so a directory at one of these paths does not count.
     */
    public final static String ROOTING_PATH_1 = "/system/bin/su";
    public final static String ROOTING_PATH_2 = "/system/xbin/su";
    public final static String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
    public final static String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";

    private static final String TAG = "NATIVE_PLUGIN";

    public final static String EXTRA_MESSAGE = "message";
    /**
     * Preference key for the versionCode saved with the registration ID, which lets
     * getRegistrationId drop an ID after an app update.
     */
    private final static String PROPERTY_APP_VERSION = "appVersion";
    public final static String PROPERTY_REG_ID = "registration_id";

    /**
     * Shared by every instance and null until the constructor runs; most methods dereference it
     * without a check.
     */
    public static Activity currentActivity = null;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_PHONE_STATE = 1;

    /**
     * When true, the integrity checks skip their work and return their not-found values: "none",
     * false and -1.
     */
    private boolean isTest = false;

    /**
     * Throws ClassCastException unless the wrapper is really an Activity.
     */
    public NativePlugin(ContextWrapper p_contextWrapper) {
        NativePlugin.currentActivity = (Activity) p_contextWrapper;
    }


    /**
     * Counter for test-message IDs. It is atomic because GcmTest threads increment it. gcm and
     * regid are read and written by both the caller and worker threads.
     */
    AtomicInteger msgId = new AtomicInteger();
    GoogleCloudMessaging gcm;
    String regid;

    /**
     * Rooting Section
     */
    public String RootFilesPath[] = new String[]{
            ROOTING_PATH_1,
            ROOTING_PATH_2,
            ROOTING_PATH_3,
            ROOTING_PATH_4};

    /**
     * Returns the getPackageInfo index as text, for example "1" for the second list entry.
     * Otherwise it returns "true" when getAppInfo finds a launcher match, and "none" when nothing
     * matches or isTest is set.
     */
    public String UseHackTools() {
        // The check only logs. getPackageInfo reads currentActivity right after, so the
        // constructor must have run.
        if (currentActivity == null) {
            Log.d(TAG, "current activity is null.");
        }

        String hackStatus = "none";
        if (!isTest) {
            int hackToolIndex = getPackageInfo();
            if (hackToolIndex >= 0) {
                hackStatus = String.valueOf(hackToolIndex);
            } else {
                if (getAppInfo()) {
                    hackStatus = "true";
                } else {
                    Log.d(TAG, "Hack tool X");
                }
            }
        }

        return hackStatus;
    }

    /**
     * Runs two tests and returns true if either finds a sign of root. The file probe runs only
     * when the shell search found nothing.
     */
    public boolean RootingCheck() {
        boolean isRooting = false;

        if (!isTest) {
            // TEST 1.
            try {
                // Only the first line of output is read, and only if the process has output ready
                // when ready() is checked.
                Process process = Runtime.getRuntime().exec("find / -name su");
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                if (in.ready()) {
                    String line = in.readLine();

                    // Any first line containing "/su" counts, whatever directory precedes it.
                    if (line.contains("/su"))
                        isRooting = true;
                    else
                        isRooting = false;
                }
                // The process is destroyed whether or not a line was read, so a long-running
                // search is cut short.
                process.destroy();
            } catch (Exception e) {
                Log.d(TAG, "rooting X");
                isRooting = false;
            }

            // TEST 2.
            if (!isRooting) {
                isRooting = checkRootingFiles(createFiles(RootFilesPath));
            }

        }
        return isRooting;
    }

    /**
     * Stops at the first file that both exists and is a regular file. It returns false for an
     * empty array, and null entries never match.
     */
    private boolean checkRootingFiles(File... files) {
        boolean checkRootingResult = false, checkExist = false, checkFile = false;
        for (File file : files) {
            checkExist = (file != null) && file.exists();
            checkFile = (file != null) && file.isFile();
            if (!isTest) {
                if (checkExist && checkFile) {
                    checkRootingResult = true;
                    break;
                } else {
                    checkRootingResult = false;
                }
            } else {
                checkRootingResult = false;
            }
        }
        return checkRootingResult;
    }

    /**
     * Builds one File per path in the same order; no filesystem access happens here.
     */
    private File[] createFiles(String[] path) {
        File[] files = new File[path.length];
        for (int i = 0; i < path.length; i++) {
            files[i] = new File(path[i]);
        }
        return files;
    }

    /**
     * The file is named after the current activity's class and opened from that activity, whatever
     * context is passed.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The registration ID is persisted in shared preferences.
        return currentActivity.getSharedPreferences(currentActivity.getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Sends a test upstream message on a background thread, through the gcm field or, when that
     * is not set yet, the instance for the application context.
     */
    public void NotificationTest(final String senderID) {
        Context context = currentActivity.getApplicationContext();
        GcmTest regThread = new GcmTest();
        regThread.context = context;
        regThread.senderID = senderID;
        // Returns at once; the send result is only printed by the thread on failure.
        regThread.start();
    }

    /**
     * Returns the stored ID when it is still valid for the current versionCode. Otherwise it
     * returns "" immediately, and the worker thread later delivers the new ID to Unity.
     */
    public String registNotification(final String SenderID) {
        Context context = currentActivity.getApplicationContext();

        gcm = GoogleCloudMessaging.getInstance(context);
        regid = getRegistrationId(context);


        // Each call made while no valid ID is stored starts another registration thread.
        if (regid.isEmpty()) {
            RegistrationThread regThread = new RegistrationThread();
            regThread.context = context;
            regThread.senderID = SenderID;
            regThread.start();
        }
        return regid;
    }

    /**
     * gcm.unregister is a blocking network call made on the caller's thread.
     */
    public void unregistNotification() {
        Context context = currentActivity.getApplicationContext();

        gcm = GoogleCloudMessaging.getInstance(context);
        regid = getRegistrationId(context);


        if (!regid.isEmpty()) {
            try {
                gcm.unregister();
                // Reached only when unregister succeeds. On IOException the old ID stays stored.
                storeRegistrationId(context, "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * delay is in milliseconds from the current wall-clock time, so 60000 fires about one minute
     * later. RTC_WAKEUP wakes the device if it is asleep.
     */
    public void scheduleNotification(long delay, String title, String message) {
        AlarmManager alarmMgr = (AlarmManager) NativePlugin.currentActivity.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(NativePlugin.currentActivity, LocalNotifyReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("msg", message);

        // Request code 0 and the same target give the same PendingIntent on every call.
        // AlarmManager therefore replaces any earlier alarm, so only one is pending at a time, and
        // FLAG_UPDATE_CURRENT gives it the last title and message.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(NativePlugin.currentActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmIntent);
    }

    /**
     * Worker that uses the outer gcm and msgId fields. context and senderID must be set before
     * start.
     */
    class GcmTest extends Thread {
        public String senderID = "";
        String msg = "";
        Context context = null;

        public void run() {
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                Bundle data = new Bundle();
                data.putString("my_message", "Hello World");
                data.putString("my_action", "com.google.android.gcm.demo.app.ECHO_NOW");
                // Gives each message a process-wide unique ID: the first send uses "1", the next
                // "2".
                String id = Integer.toString(msgId.incrementAndGet());
                // The destination is the sender ID followed by "@gcm.googleapis.com".
                gcm.send(senderID + "@gcm.googleapis.com", id, data);
                msg = "Sent message";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Worker for registNotification. It shares the outer gcm and regid fields, and context and
     * senderID must be assigned before start().
     */
    class RegistrationThread extends Thread {
        public String senderID = "";
        String msg = "";
        Context context = null;

        public void run() {
            try {
                // Creates the client lazily when no earlier call set it.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                // An empty sender ID skips registration entirely and only logs.
                if (!senderID.isEmpty()) {
                    // Blocking network call. It overwrites the outer regid after
                    // registNotification has already returned "".
                    regid = gcm.register(senderID);
                    msg = "Device registered, registration ID=" + regid;

                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);

                    // Requires a GameObject named "LoginManager" with a SetNotifyToken method on
                    // the Unity side to receive the ID.
                    UnityPlayer.UnitySendMessage("LoginManager", "SetNotifyToken", regid);
                } else {
                    Log.d(TAG, "Sender id is available.");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void sendRegistrationIdToBackend() {
    }

    /**
     * Reads versionCode from this app's own package info. A missing package becomes an unchecked
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns "" when no ID is stored or when the stored versionCode differs from the current one.
     * Callers treat "" as "register again".
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Writes the ID and the current versionCode together, so getRegistrationId accepts the ID
     * until the app's version changes. Storing "" clears it.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously. Its callers, the registration thread and
        // unregistNotification, also wait on the network.
        editor.commit();
    }

    /**
     * Matches by substring, so "com.example" also matches "com.example.app". It stops at the first
     * hit and returns false when the list is empty.
     */
    public boolean getInstalledPackage(String packageName) {
        PackageManager pm = currentActivity.getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(0);

        boolean isPackage = false;
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).packageName.contains(packageName)) {
                isPackage = true;
                break;
            }
        }
        return isPackage;
    }

    /**
     * Returns the index of the first listed substring found in the first installed package (in
     * PackageManager order) that matches any entry, or -1.
     */
    private int getPackageInfo() {
        int hackToolIndex = -1;
        if (!isTest) {
            PackageManager pm = currentActivity.getPackageManager();
            List<PackageInfo> apps = pm.getInstalledPackages(0);

            // Substrings are tested in list order for each package, so a name holding both the
            // first and tenth substrings returns 0.
            for (int i = 0; i < apps.size(); i++) {
                if (apps.get(i).packageName.contains("com.cih.game"))
                    return 0;
                else if (apps.get(i).packageName.contains("cn.maocai.game"))
                    return 1;
                else if (apps.get(i).packageName.contains("idv.aqua.bull"))
                    return 2;
                else if (apps.get(i).packageName.contains("com.cih.gamecih2"))
                    return 3;
                else if (apps.get(i).packageName.contains("com.cih.game_cih"))
                    return 4;
                else if (apps.get(i).packageName.contains("cn.maocai.gamekiller"))
                    return 5;
                else if (apps.get(i).packageName.contains("idv.aqua.bulldog"))
                    return 6;
                else if (apps.get(i).packageName.contains("com.google.android.xyz"))
                    return 7;
                else if (apps.get(i).packageName.contains("com.google.android.kkk"))
                    return 8;
                else if (apps.get(i).packageName.contains("com.cih.gamecih"))
                    return 9;
                else if (apps.get(i).packageName.contains("cn.luomao.gamekiller"))
                    return 10;
                else if (apps.get(i).packageName.contains("com.android.xxx"))
                    return 11;
                else if (apps.get(i).packageName.contains("cn.maocai.gameki11er"))
                    return 12;
                else if (apps.get(i).packageName.contains("cn.mc.sq"))
                    return 13;
                else if (apps.get(i).packageName.contains("doll.coll.aoll"))
                    return 14;
                else if (apps.get(i).packageName.contains("cn.mc.sq"))
                    return 15;
                else if (apps.get(i).packageName.contains("org.aqua.gg"))
                    return 16;
                else if (apps.get(i).packageName.contains("eun.jung.jjang"))
                    return 17;
                else if (apps.get(i).packageName.contains("regular.aqua.gg"))
                    return 18;
                else if (apps.get(i).packageName.contains("rme.odu.skdml.djflsdo"))
                    return 19;
                else if (apps.get(i).packageName.contains("wo1al3djqt5ek7.ekdjqt.alwo"))
                    return 20;
                else if (apps.get(i).packageName.contains("sky.aqua.gg"))
                    return 21;
                else if (apps.get(i).packageName.contains("kakao.cafe.coffee"))
                    return 22;
                else if (apps.get(i).packageName.contains("com.formyhm.hideroot"))
                    return 23;
                else if (apps.get(i).packageName.contains("cc.cz.madkite.freedom"))
                    return 24;
                else if (apps.get(i).packageName.contains("eu.chainfire.supersu"))
                    return 25;
                else if (apps.get(i).packageName.contains("biz.bokhorst.xprivacy"))
                    return 26;
                else if (apps.get(i).packageName.contains("org.sbtools.gamehack"))
                    return 27;
                else if (apps.get(i).packageName.contains("cc.madkite.freedom"))
                    return 28;
                else if (apps.get(i).packageName.contains("com.forpda.lp"))
                    return 29;
            }
        }
        // Still -1 when no package matched or isTest is set.
        return hackToolIndex;
    }

    /**
     * Scans the launcher activities of non-system apps by class name and label. Every check is
     * case sensitive. All entries are scanned even after a match.
     */
    public boolean getAppInfo() {
        PackageManager pm = currentActivity.getPackageManager();

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> availableActivities = pm.queryIntentActivities(i, 0);

        int length = availableActivities.size();
        boolean isPackage = false;
        for (int j = 0; j < length; j++) {
            ResolveInfo ri = availableActivities.get(j);
            String activityName = ri.activityInfo.name;
            CharSequence labelName = ri.loadLabel(pm);
            // Preinstalled system apps are skipped by the empty branch below.
            boolean isSystem = (ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

            if (isSystem) {
            } else {
                // Some rules test the activity class name alone and others need both label and
                // class name. A null label becomes the text "null" and simply fails to match.
                if (activityName.contains("Bulldog")) {
                    isPackage = true;
                } else if (String.valueOf(labelName).contains("Game Killer") && activityName.contains("Sq")) {
                    isPackage = true;
                } else if (String.valueOf(labelName).contains("Game Guardian") && activityName.contains("Bulldog")) {
                    isPackage = true;
                } else if (activityName.contains("formyhm")) {
                    isPackage = true;
                } else if (String.valueOf(labelName).contains("supersu") && activityName.contains("chainfire")) {
                    isPackage = true;
                } else if (String.valueOf(labelName).contains("Freedom") && activityName.contains("madkite")) {
                    isPackage = true;
                }
            }
        }

        return isPackage;
    }

    // check Memory / RAM
    public boolean checkMemory(long criterion) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        // Converts bytes to MiB, rounding down: 1,610,612,736 bytes gives 1536, and with a
        // criterion of 1536 the method returns true.
        long availableMegs = mi.availMem / 1048576L;

        if (availableMegs >= criterion) {
            return true;
        }

        return false;
    }

    /**
     * Returns exactly what Security.verifyPurchase reports and logs the outcome.
     */
    public boolean verifyPurchase(String publicKey, String signedData, String signature) {
        boolean result = true;

        if (Security.verifyPurchase(publicKey, signedData, signature))
            Log.d(TAG, "Inapp Verify Purchase -> true");
        else {
            Log.d(TAG, "Inapp Verify Purchase -> false");
            result = false;
        }

        return result;
    }

    public void showPhoneStatePermission() {
        Log.d(TAG, "showPhoneStatePermission");

        if (ContextCompat.checkSelfPermission(currentActivity,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing never to be
            // asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity,
                    Manifest.permission.READ_PHONE_STATE)) {
                //requestPermission should be from this Class, not from Activity.
                showExplanation("Permission Needed", "Rationale", Manifest.permission.READ_PHONE_STATE, REQUEST_PERMISSION_PHONE_STATE);
            } else {
                requestPermission(Manifest.permission.READ_PHONE_STATE,
                        REQUEST_PERMISSION_PHONE_STATE);
            }
        } else {
            // Already granted: only a toast is shown and no request is made.
            Toast.makeText(currentActivity, "Permission (already) Granted!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the permission only when OK is pressed. Dismissing the dialog makes no request.
     */
    private void showExplanation(String title, String message, final String permission, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    /**
     * The system delivers the answer to currentActivity's onRequestPermissionsResult. This class's
     * method below runs only if that activity forwards the call.
     */
    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(currentActivity,
                new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Reports the outcome in a toast for request code 1. Other codes fall through the switch with
     * no effect.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(currentActivity, "Permission Granted!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(currentActivity, "Permission Denied!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
