/*
 * Builds and posts a notification when a broadcast arrives, taking the title and text from the
 * intent's "title" and "msg" extras. Tapping it opens MyNativeActivity, which is resolved by name
 * under the app's own package. Unlike the push service, it does not URL-decode the texts. It gives
 * each notification a random id so several can be shown at once. If its own application info
 * cannot be looked up, it returns without posting anything.
 */
package com.norrolix.unityplugins;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

public class LocalNotifyReceiver extends BroadcastReceiver
{
	private static String getAppName(Context context)
	{
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();

        return (String)pm.getApplicationLabel(ai);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("Unity", "Alarm Recieved!");
		
		NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Bundle extras = intent.getExtras();
		
		Class<?> cls = null;

		try
		{
			cls = Class.forName(context.getPackageName() +".MyNativeActivity");
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;

		try
		{
		    // The package name from this lookup is used to find the "app_noti" icon.
		    applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return;
		}
		
		// Math.random() is in [0, 1), so the id falls in 1..10000; for example, 0.5 gives 5001.0,
		// which truncates to 5001. Two alarms can draw the same id, and the later one then
		// replaces the earlier.
		int notificationId = (int)(Math.random() * 10000.0+ 1.0);
		
		// Using the id as the request code gives each notification its own PendingIntent instead
		// of sharing one.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, new Intent(context, cls), 0);
		final Resources res = context.getResources();
		
		final Notification.Builder builder = new Notification.Builder(context);
		// The extras are cast straight to String, so the broadcast must carry them as strings.
		builder.setContentTitle((String)extras.get("title"))
			.setContentText((String)extras.get("msg"))
			.setSmallIcon(res.getIdentifier("app_noti", "drawable", applicationInfo.packageName))
			.setTicker(getAppName(context))
			.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
			.setAutoCancel(true)
			.setContentIntent(contentIntent);
		
		final Notification builtNotification = builder.build(); 
		
		Log.i("Unity", "notify(" + notificationId + ") with " + extras.get("title") +", "+ extras.get("msg"));
		notifyMgr.notify(notificationId, builtNotification);
	}
}
