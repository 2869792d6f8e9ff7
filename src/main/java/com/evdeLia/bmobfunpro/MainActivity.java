/*
 * Launch screen that, when online, fetches this game's configuration from Bmob and either offers
 * an update or hands off to the real game activity. Control runs from onCreate to the query
 * callback and then to updataFunc, which shows updataDialog or calls GoGame. The dialog launches
 * an installed companion app, or queues a DownloadManager download behind a waiting dialog, and
 * registUpdata listens for completion to prompt installation. Every path that does not show the
 * update dialog ends in GoGame, which finishes this activity.
 */
package com.evdeLia.bmobfunpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import java.util.List;

public class MainActivity extends Activity {

    BroadcastReceiver mDownloadReceiver;
    public AlertDialog dialog;
    DownloadManager downloadManager;
    DownloadManager.Request request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Without a network the Bmob query is skipped entirely and the game starts at once.
        boolean result = Utils.isNetworkConnected(MainActivity.this);

        if (result) {
            //第一：默认初始化
            Bmob.initialize(this, "YOUR_BMOB_APP_ID");
            //查找当前游戏的配置
            BmobQuery<BmobDataEntity> bmobQuery = new BmobQuery<>();

            bmobQuery.addWhereEqualTo("gamePackageName", getPackageName());  //查询gamePackageName
            bmobQuery.setLimit(2);  //最多返回2条
            bmobQuery.findObjects(new FindListener<BmobDataEntity>() {
                @Override
                public void done(List<BmobDataEntity> list, BmobException e) {

                    if (e == null) {
                        Log.e("list", list.toString());
                        // switchX is a Boolean that may be null, so Boolean.TRUE.equals treats
                        // null as off. An empty result, a disabled switch and a query error all
                        // fall through to GoGame, and a second matching row is never looked at.
                        if (!list.isEmpty() && Boolean.TRUE.equals(list.get(0).getSwitchX())) {
                            updataFunc(MainActivity.this, list.get(0));
                        } else {
                            GoGame();
                        }
                    } else {
                        GoGame();

                    }
                }
            });
        } else {
            GoGame();
        }
    }

    public void updataDialog(final Context context, final BmobDataEntity entity) {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("发现新版本，下载游戏盒进行更新。")
                .setCancelable(false)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the companion package is installed it is opened and this activity
                        // finishes; otherwise its APK is downloaded.
                        if (Utils.checkApkExist(context, entity.funcPackageName)) {
                            Intent intent = context.getPackageManager().getLaunchIntentForPackage(entity.funcPackageName);
                            context.startActivity(intent);
                            finish();
                        } else {
                            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                            // waitingDialog() is evaluated as an argument, so the progress dialog
                            // is already showing before the download is enqueued. It is dismissed
                            // either on failure or by the completion receiver.
                            downLoadUpdata(context, mDownloadReceiver, waitingDialog(),
                                    entity.getUrl(), entity.getApkName(), downloadManager, request);
                        }
                    }
                }).show();
    }

    public AlertDialog waitingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("提示");
        builder.setMessage("正在下载，请稍后...");
        builder.setCancelable(false).create();
        dialog = builder.show();
        return dialog;
    }

    public void updataFunc(Context mContext, BmobDataEntity entity) {

        Integer appVersion = Utils.getVersionCode(mContext);

        // A remote version of null, or one not greater than the installed versionCode, means no
        // update. For example, remote 5 against installed 4 shows the dialog, and 4 against 4
        // starts the game; getVersionCode returns 0 on lookup failure, so any positive remote
        // version then counts as newer.
        if (entity.getVersion() != null && entity.getVersion() > appVersion) {
            // The permission request is asynchronous, so the dialog appears without waiting for
            // the user's answer.
            Utils.checkPermision(MainActivity.this);
            updataDialog(MainActivity.this, entity);
        } else {
            GoGame();
        }

    }

    /**
     * Reads the target activity class name from this activity's manifest meta-data under go_game
     * and starts it with FLAG_ACTIVITY_CLEAR_TOP. It then finishes this activity.
     */
    protected void GoGame() {
        ActivityInfo info = null;
        try {
            info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String className = info.metaData.getString("go_game");
        Intent intent = new Intent();
        intent.setClassName(this, className);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Uses DownloadManager when the system downloads provider is enabled, saving under the public
     * Downloads directory with apkName as the file name. When the provider is disabled, or enqueue
     * throws SecurityException, the URL is handed to an ACTION_VIEW intent instead.
     */
    public static void downLoadUpdata(Context context, BroadcastReceiver broadcastReceiver, AlertDialog dialog, final String URL, String apkName, DownloadManager downloadManager, DownloadManager.Request request) {

        if (Utils.isDownloadManagerAvailable(context)) {
            long Id = 0;

            try {
                request = new DownloadManager.Request(Uri.parse(URL));
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
                Id = downloadManager.enqueue(request);

            } catch (SecurityException securityException) {
                dialog.dismiss();
                Utils.downloadByIntent(context, URL);
                return;
            }

            // The enqueue id is passed on so the receiver can tell this download's completion from
            // others.
            registUpdata(context, dialog, apkName, broadcastReceiver, downloadManager, Id);
        } else {

            Utils.downloadByIntent(context, URL);

        }
    }

    public static void registUpdata(final Context context, final AlertDialog dialog, final String apkName, BroadcastReceiver broadcastReceiver, final DownloadManager downloadManager, final long Id) {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The waiting dialog is dismissed on any completion broadcast, before the id is
                // compared.
                dialog.dismiss();
                if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    long ID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    // From Android M onward the user is asked to install through
                    // Utils.installDialog, which finds the file by name. On older versions the URI
                    // DownloadManager reports for the file is opened directly as an APK, and any
                    // failure to start the installer is swallowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ID == Id) {
                            Utils.installDialog(context, apkName);
                        }

                    } else {
                        if (ID == Id) {
                            Uri downloadUri = downloadManager.getUriForDownloadedFile(ID);
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.setDataAndType(downloadUri, "application/vnd.android.package-archive");
                            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                context.startActivity(install);
                            } catch (Exception e) {

                            }

                        }
                    }
                }
            }
        };
        context.registerReceiver(receiver, intentFilter);
    }
}
