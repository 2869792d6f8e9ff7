/*
 * Static helpers shared by MainActivity and the push flow: network and package checks, permission
 * requests, APK download and install prompts, and daily bookkeeping in the bmob_data
 * SharedPreferences. bmobFunc is the push entry point. On first run, setState increments the
 * remote count and resets the counters; on later runs, cleanPref resets them once per calendar
 * day. Both paths then call getPushData, which fetches push records and passes the enabled ones to
 * WindowView.
 */
package com.evdeLia.bmobfunpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class Utils {
    /**
     * Shows a non-cancelable prompt whose button looks up apkName with fileIsExists and opens it
     * as an installer. It shows a toast instead when the file is not found.
     */
    public static void installDialog(final Context context, final String apkName) {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("下载完成，请安装。")
                .setCancelable(false)
                .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = fileIsExists(apkName);
                        if(file != null){
                            openFile(context, file);
                        }else{
                            Toast.makeText(context, "安装包错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    /**
     * Treats the downloads provider as unavailable when it is in any of the three disabled states,
     * on versions before Gingerbread, or when the lookup throws, for example because the package
     * is absent. Callers then fall back to downloadByIntent.
     */
    public static boolean isDownloadManagerAvailable(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads") == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                        context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads") == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                        context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads") == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                    return false;
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static File fileIsExists(String apkName) {
        // Looks for apkName under sdcard/Download and returns null when it is absent or the check
        // throws; installDialog reports null with a toast.
        File file = new File("sdcard/Download/" + apkName);
        try {
            if (file.exists()) {
                return file;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is needed
     * because the context may not be an Activity, for example a receiver's context.
     */
    public static void downloadByIntent(Context context, String URL) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        Uri contentUrl = Uri.parse(URL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(contentUrl);
        context.startActivity(intent);
    }

    /**
     * Does nothing unless write-storage permission is granted. From Android N a content URI from
     * the FileProvider registered under the package name plus .fileProvider is used, with read
     * access granted, since file URIs cannot be passed to other apps there. Older versions pass a
     * file URI directly.
     */
    public static void openFile(Context context, File f) {
        if (isPermissionOn(context)) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", f);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                context.startActivity(intent);

            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        }

    }

    public static boolean isPermissionOn(Context context) {
        boolean write = false;
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            write = true;
        }
        if (!write) {
            return false;
        }

        return true;
    }

    /**
     * Returns the installed versionCode, or 0 when the app's own package cannot be found.
     */
    public static Integer getVersionCode(Context mContext) {
        int versionCode = 0;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    mContext.getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise it reports
     * whether the active network is available.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Null or empty names return false before any lookup. GET_UNINSTALLED_PACKAGES also matches
     * packages whose data was kept after uninstall, so such a package counts as present.
     */
    public static boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * entityPackage must not be null, because equals is called on it.
     */
    public static boolean checkIsCurApp(Context context, String entityPackage) {
        String curPackage = context.getPackageName();
        if (entityPackage.equals(curPackage)) {
            return true;
        }
        return false;
    }

    /**
     * Handles completion like MainActivity.registUpdata but with no waiting dialog to dismiss.
     * Only the broadcast whose id matches Id triggers the install prompt or, before Android M, a
     * direct installer launch.
     */
    public static void registDownload(final Context context, final String apkName, BroadcastReceiver broadcastReceiver, final DownloadManager downloadManager, final long Id) {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    long ID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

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

    /**
     * Marks the first run as done. It increments count on the first row matching this package,
     * ignoring the update result, and stores today's day key with all counters reset.
     */
    public static void setState(Context context) {
        BmobQuery<BmobDataEntity> bmobQuery = new BmobQuery<>();
        bmobQuery.addWhereEqualTo("gamePackageName", context.getPackageName());
        bmobQuery.setLimit(2);
        bmobQuery.findObjects(new FindListener<BmobDataEntity>() {
            @Override
            public void done(final List<BmobDataEntity> list, BmobException e) {
                if (e == null && !list.isEmpty()) {
                    //计数加一
                    BmobDataEntity dataEntity = new BmobDataEntity();
                    // A fresh entity carrying only the increment is updated by objectId, so only
                    // count changes and no other field is sent.
                    dataEntity.increment("count");
                    dataEntity.update(list.get(0).getObjectId(), new UpdateListener() {
                        @Override
                        public void done(BmobException e) {

                        }
                    });

                }
            }
        });
        Calendar calendar = Calendar.getInstance();

        SharedPreferences share = context.getSharedPreferences("bmob_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        // The day key is year times 1000 plus day of year, so day 45 of year Y gives Y*1000+45.
        // Because day of year stays below 1000, keys of different days never collide.
        edit.putInt("day", calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR));
        edit.putBoolean("isFirst", false);
        edit.putInt("banner_count", 0);
        edit.putInt("net_banner_count", 0);
        edit.putInt("dialog_count", 0);
        edit.putInt("silent_count", 0);
        // commit writes synchronously, so getState sees isFirst as false as soon as this returns.
        edit.commit();
    }

    /**
     * isFirst defaults to true, so a fresh install counts as a first run until setState has run.
     */
    public static boolean getState(Context context) {
        SharedPreferences share = context.getSharedPreferences("bmob_data", Context.MODE_PRIVATE);
        return share.getBoolean("isFirst", true);
    }

    public String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static void cleanPref(Context context) {
        Calendar calendar = Calendar.getInstance();
        SharedPreferences share = context.getSharedPreferences("bmob_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        int todayCurrent = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        // A missing day reads as 0, which never equals a real key, so the counters are reset on
        // the first check.
        int todayLast = share.getInt("day", 0);
        if (todayCurrent != todayLast) {
            edit.putInt("day", todayCurrent);
            edit.putInt("banner_count", 0);
            edit.putInt("net_banner_count", 0);
            edit.putInt("dialog_count", 0);
            edit.putInt("silent_count", 0);
            edit.commit();
        }
    }

    public static void bmobFunc(final Context context, final WindowView wv) {

        // setState already resets the counters on the first run, so cleanPref is only needed on
        // later runs; either way push data is fetched afterwards.
        if (getState(context)) {
            setState(context);
            getPushData(context, wv);
        } else {
            cleanPref(context);
            getPushData(context, wv);

        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE with request code 1 when it is missing on Android M and
     * later. The context must be an Activity because of the cast, and the result is not awaited.
     */
    public static void checkPermision(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            for (int i = 0; i < permissions.length; i++) {

                int checkSelfPermission = ContextCompat.checkSelfPermission(context, permissions[i]);

                if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions((Activity) context, permissions, 1);

                }
            }
        }
    }

    public static void getPushData(final Context context, WindowView wv) {
        Bmob.initialize(context, "YOUR_BMOB_APP_ID");
        final WindowView windowView = new WindowView(context);
        BmobQuery<PushEntity> bmobQuery = new BmobQuery<>();

        // The query has no conditions, so every push record is fetched. Each record with switchX
        // true goes, in list order, to the WindowView created in this call.
        bmobQuery.findObjects(new FindListener<PushEntity>() {
            @Override
            public void done(final List<PushEntity> list, BmobException e) {
                if (e == null) {
                    Log.e("list", list.toString());
                    for (int i = 0; i < list.size(); i++) {
                        if (Boolean.TRUE.equals(list.get(i).getSwitchX())) {
                            windowView.switchPushType(context, list.get(i));

                        }
                    }
                }
            }
        });
    }
}
