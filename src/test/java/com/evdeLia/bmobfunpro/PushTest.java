/*
 * Runs Utils.bmobFunc from a started MyNativeActivity against PushEntity rows. It checks the
 * counting, the download requests, the dialog and the banner. Pictures come from a png in the
 * source tree through a file: URI, so WindowView's worker thread loads them without a network. The
 * tests then poll the main looper until the views appear. setUp writes a config row with count 4
 * and installs the downloads provider, so fetching an app takes the DownloadManager path.
 */
package com.evdeLia.bmobfunpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.norrolix.unityplugins.MyNativeActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public TemporaryFolder tables = new TemporaryFolder();

    /**
     * A file URI resolved against the working directory, which URL.openStream can read.
     */
    private final String image = new File("src/main/res/drawable/app_noti.png").toURI().toString();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        System.setProperty("bmob.dir", tables.getRoot().getPath());
        MainActivityTest.writeTable(tables, "BmobDataEntity",
                "[{\"objectId\":\"c1\",\"gamePackageName\":\"com.norrolix.unityplugins\",\"count\":4}]");
        activity = Robolectric.buildActivity(MyNativeActivity.class).setup().get();
        MainActivityTest.installPackage("com.android.providers.downloads", false);
    }

    @After
    public void tearDown() {
        System.clearProperty("bmob.dir");
    }

    /**
     * objectId joins pushType and showTime so same-type rows differ, e.g. "silent1" and "silent5".
     */
    private String push(String pushType, boolean switchX, int showTime, String packageName) {
        return "{\"objectId\":\"" + pushType + showTime + "\",\"switchX\":" + switchX + ",\"pushType\":\"" + pushType
                + "\",\"showTime\":" + showTime + ",\"imageUrl\":\"" + image + "\",\"packageName\":\"" + packageName
                + "\",\"downLoadUrl\":\"http://localhost/" + packageName + ".apk\",\"apkName\":\"" + packageName + ".apk\"}";
    }

    private int downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    /**
     * Returns the first ImageView among the views added through the activity's WindowManager,
     * where showBanner puts the banner, or null when there is none.
     */
    private View banner() {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View view : windows.getViews()) {
            if (view instanceof ImageView) {
                return view;
            }
        }
        return null;
    }

    /** Lets the picture load off the main thread until the banner, and the dialog if asked, show. */
    private void waitForPictures(boolean dialog) throws Exception {
        // Sleeping lets the worker thread finish loading; idle then runs what it posted. After 10
        // s the assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        while ((dialog && ShadowAlertDialog.getLatestAlertDialog() == null) || banner() == null) {
            assertTrue("no dialog or banner", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void firstRunCountsAndShowsEachPushType() throws Exception {
        // Three rows for other packages with showTime 1, one silent row for the game itself, and
        // one with switchX false. Only the first silent row downloads, so downloads() is 1 and the
        // others are filtered out.
        MainActivityTest.writeTable(tables, "PushEntity", "[" + push("dialog", true, 1, "com.example.dialog") + ","
                + push("banner", true, 1, "com.example.banner") + "," + push("silent", true, 1, "com.example.silent") + ","
                + push("silent", true, 5, "com.norrolix.unityplugins") + "," + push("silent", false, 6, "com.example.off") + "]");

        Utils.bmobFunc(activity, null);
        JSONArray config = new JSONArray(new String(Files.readAllBytes(new File(tables.getRoot(), "BmobDataEntity.json").toPath()), "UTF-8"));
        assertEquals(5, config.getJSONObject(0).getInt("count"));
        assertEquals(1, downloads());

        // The dialog and the banner load separately, so both are awaited before the dialog is
        // inspected.
        waitForPictures(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ImageView picture = (ImageView) shadowOf(dialog).getView();
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);

        // Played again the same day: every row is past its showTime.
        Utils.bmobFunc(activity, null);
        // No new download request was made.
        assertEquals(1, downloads());

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)); // the first id that the device gives
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing the silent push's download brings up the install dialog.
        assertEquals("下载完成，请安装。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void tappingTheBannerRemovesItAndGetsTheApp() throws Exception {
        MainActivityTest.writeTable(tables, "PushEntity", "[" + push("net_banner", true, 1, "com.example.banner") + "]");
        Utils.bmobFunc(activity, null);
        waitForPictures(false);
        // A tap removes the banner and enqueues the app's download.
        banner().performClick();
        assertEquals(null, banner());
        assertEquals(1, downloads());
    }
}
