/*
 * Turns incoming push intents into a status-bar notification, working on the IntentService
 * background thread. onHandleIntent stores the intent's target package and asks
 * GoogleCloudMessaging for the message type. Send errors and deleted-message reports are only
 * logged, while ordinary messages pass their "title" and "msg" extras to sendNotification.
 * sendNotification reads the packageName field set just before, so it relies on onHandleIntent
 * having run first. After the type checks, the intent is handed to
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.norrolix.unityplugins;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class GcmIntentService extends IntentService
{
	public static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	private static final String TAG = GcmIntentService.class.getSimpleName();
	
	private NotificationManager mNotificationManager = null;
	private String packageName = "";
	
	public GcmIntentService()
	{
		// IntentService uses this name for its worker thread, so the thread carries the class's
		// simple name.
		super(TAG);
	}
	
	private static String getAppName(Context ctx)
	{
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo ai = ctx.getApplicationInfo();

        return (String)pm.getApplicationLabel(ai);
	}
	
	private void sendNotification(String title, String msg)
	{
		String decodedTitle = title;
		
		// URLDecoder turns "+" into a space and "%xx" escapes into UTF-8 bytes, so "Hi+there%21"
		// shows as "Hi there!"; a malformed escape such as "%zz" is caught here and the raw text
		// is kept.
		try
		{
			decodedTitle = URLDecoder.decode(title, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		String decodedMsg = msg;
		
		try
		{
			decodedMsg = URLDecoder.decode(msg, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		Resources res = this.getResources();
		Class<?> cls = null;

		try
		{
			// The tap target is looked up by name under the intent's package; if the class is not
			// found, cls stays null.
			cls = Class.forName(packageName + ".MyNativeActivity");
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Request code 0 with FLAG_UPDATE_CURRENT means every push reuses one PendingIntent slot
		// and refreshes it rather than creating a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(getApplicationContext(), cls), PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification noti = new NotificationCompat.Builder(this)
			.setContentTitle(decodedTitle)
			.setContentText(decodedMsg)
			.setSmallIcon(res.getIdentifier("app_noti", "drawable", packageName))
			.setTicker(getAppName(this))
			.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
			.setAutoCancel(true)
			.setContentIntent(contentIntent)
			.build();
		
		// Notification id 0 is fixed, so each new push replaces the one already shown instead of
		// stacking.
		mNotificationManager.notify(0, noti);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The package comes from the intent itself, not from getPackageName(), and
		// sendNotification uses it for both the class lookup and the icon.
		packageName = intent.getPackage();
		
		String messageType = gcm.getMessageType(intent);
		
		if(!extras.isEmpty())
		{
			if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
				Log.w(TAG, "Send error: " + extras.toString());
			}
			else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				Log.w(TAG, "Deleted messages on server: " + extras.toString());
			}
			else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				// Logs every extra's key and value for debugging before the two known keys are
				// read.
				for(String key : extras.keySet())
				{
					String msg = extras.get(key).toString();
					Log.d(TAG, "onMessage :: key = ^" + key + "^, value = ^" + msg + "^");
				}
				
				String title = extras.getString("title");
				String msg = extras.getString("msg");
				
				sendNotification(title, msg);
			}
		}
		
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
