/*
 * Decides whether and how to show a pushed promotion, then opens or fetches the promoted app. For
 * picture types it loads the image on a worker thread and posts the showing back to the main
 * looper. The showing is a top banner or a dialog, and every path ends in getApp. The per-type
 * count in the "bmob_data" preferences is checked before anything starts. It is only bumped when a
 * silent fetch begins or a picture is actually shown, so a picture that fails to load costs no
 * showing.
 */
package com.evdeLia.bmobfunpro;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows a pushed promotion by its pushType: "banner" and "net_banner" as a picture at the top of
 * the screen, "dialog" as a dialog with the picture, "silent" by getting the app with no screen.
 * A type shows at most showTime times a day, counted in the "bmob_data" preferences as
 * "<pushType>_count", which Utils resets each day.
 */
public class WindowView {
    /**
     * Used both to add the banner and to remove it when tapped. It comes from the constructor's
     * context, while the banner view itself is built from the context passed to switchPushType.
     */
    private final WindowManager mWindowManager;
    /**
     * Bound to the main looper so the worker thread in switchPushType can hand view and dialog
     * work back to the thread that may touch them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public WindowView(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Returns quietly when the push promotes the running app or its type has reached showTime;
     * e.g. showTime 1 with a stored count of 1 stops it. A pushType other than the four named ones
     * is neither shown nor counted.
     */
    public void switchPushType(final Context context, final PushEntity entity) {
        final String pushType = entity.getPushType();
        final SharedPreferences share = context.getSharedPreferences("bmob_data", Context.MODE_PRIVATE);
        final String countKey = pushType + "_count";
        //游戏不推广自己
        if (Utils.checkIsCurApp(context, entity.getPackageName()) || share.getInt(countKey, 0) >= entity.getShowTime()) {
            return;
        }

        // A silent push needs no picture, so it is counted and fetched at once on the calling
        // thread.
        if ("silent".equals(pushType)) {
            // commit() writes synchronously, so a call that follows right after already sees the
            // new count.
            share.edit().putInt(countKey, share.getInt(countKey, 0) + 1).commit();
            getApp(context, entity);
        } else if ("banner".equals(pushType) || "net_banner".equals(pushType) || "dialog".equals(pushType)) {
            // The picture is read from the network, which is not allowed on the main thread, so it
            // is fetched on a new thread that nothing keeps a reference to.
            new Thread() {
                @Override
                public void run() {
                    final Bitmap bitmap = loadImage(entity.getImageUrl());
                    // An unreadable or undecodable picture ends the push here, before the count is
                    // touched.
                    if (bitmap == null) {
                        return;
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The count is written only here, just before showing, so only a push
                            // whose picture loaded uses up one of its showTime showings.
                            share.edit().putInt(countKey, share.getInt(countKey, 0) + 1).commit();
                            if ("dialog".equals(pushType)) {
                                showDialog(context, entity, bitmap);
                            } else {
                                showBanner(context, entity, bitmap);
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Opens any URL scheme java.net.URL supports, including the file: URIs the tests use. Any
     * exception, a malformed URL included, is logged and becomes null. decodeStream also gives
     * null for data it cannot decode. The finally closes the stream even when decoding throws.
     */
    private static Bitmap loadImage(String imageUrl) {
        try {
            InputStream in = new URL(imageUrl).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e("WindowView", "image " + imageUrl + " can't be read: " + e);
            return null;
        }
    }

    /**
     * Adds a full-width, content-high picture at the top of the window. FLAG_NOT_FOCUSABLE leaves
     * key input with the window underneath. The banner stays until it is tapped, and nothing else
     * removes it.
     */
    private void showBanner(final Context context, final PushEntity entity, Bitmap bitmap) {
        final ImageView banner = new ImageView(context);
        banner.setImageBitmap(bitmap);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the view before fetching means the banner is gone by the time the app
                // or the download starts, so it cannot be tapped a second time.
                mWindowManager.removeView(banner);
                getApp(context, entity);
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        mWindowManager.addView(banner, params);
    }

    /**
     * The dialog has a single positive button that fetches the app; dismissing it any other way
     * does nothing more.
     */
    private void showDialog(final Context context, final PushEntity entity, Bitmap bitmap) {
        ImageView image = new ImageView(context);
        image.setImageBitmap(bitmap);
        new AlertDialog.Builder(context)
                .setView(image)
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getApp(context, entity);
                    }
                }).show();
    }

    /**
     * Tries three ways in order. First it launches the package when it is installed. Otherwise,
     * when DownloadManager is available, it enqueues a download into the public Downloads folder
     * under apkName. Failing both, it hands the URL to Utils.downloadByIntent.
     */
    private static void getApp(Context context, PushEntity entity) {
        if (Utils.checkApkExist(context, entity.getPackageName())) {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(entity.getPackageName()));
        } else if (Utils.isDownloadManagerAvailable(context)) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(entity.getDownLoadUrl()));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, entity.getApkName());
            // The id that enqueue returns is passed to Utils.registDownload together with the apk
            // name, so a later completion broadcast can be matched to this download.
            Utils.registDownload(context, entity.getApkName(), null, downloadManager, downloadManager.enqueue(request));
        } else {
            Utils.downloadByIntent(context, entity.getDownLoadUrl());
        }
    }
}
