/*
 * Drives MainActivity under Robolectric against JSON table files in a temporary folder. The
 * folder's path reaches the code through the "bmob.dir" system property, which is set before and
 * cleared after each test. The BmobDataEntity row steers the start. A missing table, a null
 * switchX, version 1 or no network lead straight to MyNativeActivity. Version 2 brings an update
 * dialog that downloads the box, launches it or opens the browser. The box.apk file stands in the
 * download folder for the finished download.
 */
package com.evdeLia.bmobfunpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tables = new TemporaryFolder();

    /**
     * A relative path, resolved against the test's working directory. Its name matches apkName in
     * configRow, and it is deleted after each test.
     */
    private final File apk = new File("sdcard/Download/box.apk");

    @Before
    public void setUp() {
        // Set before each test so every table read goes to that test's own fresh folder.
        System.setProperty("bmob.dir", tables.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("bmob.dir");
        apk.delete();
    }

    /**
     * Each table is one file named after the table plus ".json", holding a JSON array of rows.
     */
    static void writeTable(TemporaryFolder tables, String name, String rows) throws Exception {
        Files.write(new File(tables.getRoot(), name + ".json").toPath(), rows.getBytes("UTF-8"));
    }

    /**
     * Values are joined in as text, so a null switchX becomes the JSON literal null.
     */
    private void configRow(Boolean switchX, int version) throws Exception {
        writeTable(tables, "BmobDataEntity", "[{\"objectId\":\"c1\",\"gamePackageName\":\"com.norrolix.unityplugins\","
                + "\"switchX\":" + switchX + ",\"version\":" + version + ",\"funcPackageName\":\"com.example.box\","
                + "\"apkName\":\"box.apk\",\"url\":\"http://localhost/box.apk\",\"count\":0}]");
    }

    /**
     * Registers a package with the shadow package manager. withLauncher adds a MAIN/LAUNCHER entry
     * so getLaunchIntentForPackage finds packageName + ".Main". Without it the package only counts
     * as installed. The tests install the downloads provider that way to steer getting the box
     * onto the DownloadManager path.
     */
    static void installPackage(String packageName, boolean withLauncher) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).installPackage(info);
        if (withLauncher) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = packageName;
            launcher.activityInfo.name = packageName + ".Main";
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
        }
    }

    private MainActivity launch() {
        // setup() runs the activity through create, start, resume and visible, so any decision
        // made during startup has been taken when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void assertGoesToGame(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.norrolix.unityplugins.MyNativeActivity", next.getComponent().getClassName());
        // The activity must finish after starting the game, so Back does not come back to it.
        assertEquals(true, activity.isFinishing());
    }

    /** Clicks the latest dialog's button and returns the dialog that comes up then. */
    static AlertDialog clickLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper, so a dialog opened from a posted task is already
        // the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog clickUpdate() {
        assertEquals("发现新版本，下载游戏盒进行更新。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        return clickLatestDialog();
    }

    @Test
    public void launchGoesToGameWhenThereIsNothingToUpdate() throws Exception {
        assertGoesToGame(launch()); // no table: the database answers with an error

        // switchX null goes to the game even though version 9 would be an update.
        configRow(null, 9);
        assertGoesToGame(launch());

        configRow(true, 1);
        assertGoesToGame(launch());

        configRow(true, 9);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: even version 9 goes to the game.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertGoesToGame(launch());
    }

    @Test
    public void newerVersionDownloadsTheUpdateAndInstallsIt() throws Exception {
        configRow(true, 2);
        MainActivity activity = launch();
        // The launch that finds an update asks for the storage permission first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With the downloads provider installed, the update goes through DownloadManager and shows
        // a waiting dialog.
        installPackage("com.android.providers.downloads", false);
        AlertDialog waiting = clickUpdate();
        assertEquals("正在下载，请稍后...", shadowOf(waiting).getMessage());
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L); // the first id that the device gives
        activity.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载完成，请安装。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The apk is not on disk yet, so trying to install ends in the bad-package toast.
        clickLatestDialog();
        assertEquals("安装包错误", ShadowToast.getTextOfLatestToast());

        // Second round: with the file present and write permission granted, the same completion
        // broadcast leads to an install intent.
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        clickLatestDialog();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", open.getType());
        // The package is offered through the app's FileProvider content URI, not a file path.
        assertEquals("com.norrolix.unityplugins.fileProvider", open.getData().getAuthority());
    }

    @Test
    public void updateOpensTheInstalledBoxOrElseTheBrowser() throws Exception {
        configRow(true, 2);
        MainActivity activity = launch();
        // Robolectric starts each test afresh, so neither the box nor the downloads provider is
        // installed here. Updating therefore opens the download URL in the browser.
        clickUpdate();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/box.apk", browser.getDataString());

        installPackage("com.example.box", true);
        // A new launch after the box is installed with a launcher: updating starts the box instead
        // and finishes the activity.
        activity = launch();
        clickUpdate();
        Intent box = shadowOf(activity).getNextStartedActivity();
        assertNotNull(box);
        assertEquals("com.example.box", box.getComponent().getPackageName());
        assertEquals(true, activity.isFinishing());
    }
}
