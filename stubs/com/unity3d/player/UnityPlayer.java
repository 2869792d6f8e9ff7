/*
 * Stand-in for the Unity engine's player view, which is not served by any registry. It holds no
 * engine: it is an empty FrameLayout that logs, under the tag "Unity", each call that reaches it.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	private static final String TAG = "Unity";

	private final Bundle mSettings = new Bundle();

	public UnityPlayer(Context context)
	{
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		// This only logs, while in Unity it calls the named method on the named GameObject inside
		// the engine.
		Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
	}

	public Bundle getSettings()
	{
		return mSettings;
	}

	public void configurationChanged(Configuration newConfig)
	{
		Log.i(TAG, "configurationChanged " + newConfig);
	}

	public void quit()
	{
		Log.i(TAG, "quit");
	}

	public void pause()
	{
		Log.i(TAG, "pause");
	}

	public void resume()
	{
		Log.i(TAG, "resume");
	}

	public void windowFocusChanged(boolean hasFocus)
	{
		Log.i(TAG, "windowFocusChanged " + hasFocus);
	}

	public boolean injectEvent(MotionEvent event)
	{
		Log.i(TAG, "injectEvent " + event);
		// This always returns true, so every event counts as handled although nothing receives it.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.i(TAG, "onKeyDown " + keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Log.i(TAG, "onKeyUp " + keyCode);
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		Log.i(TAG, "onKeyMultiple " + keyCode + " x" + repeatCount);
		return true;
	}
}
