/*
 * Stand-in for Google's GCM client (play-services-gcm), which is not served by any registry. There
 * is no GCM service here: register hands out a new random token, send only logs the message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String TAG = "GCM";

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException
	{
		// This returns a new random UUID on every call and contacts nothing, whereas GCM registers
		// with its servers and returns the token they issue.
		return UUID.randomUUID().toString();
	}

	public void unregister() throws IOException
	{
		Log.i(TAG, "unregister");
	}

	public void send(String to, String msgId, Bundle data) throws IOException
	{
		Log.i(TAG, "send " + msgId + " to " + to + ": " + data);
	}

	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
