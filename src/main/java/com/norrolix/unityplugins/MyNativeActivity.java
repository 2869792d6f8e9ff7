/*
 * Hosts the Unity player inside a NativeActivity. onCreate builds a UnityPlayer as the content
 * view and then a NativePlugin bound to this activity. Lifecycle, key, touch, focus and
 * configuration callbacks are forwarded to the player. The remaining public methods simply pass
 * through to NativePlugin or to UnityPlayer.UnitySendMessage. Both fields are assigned only in
 * onCreate, so every forwarding method depends on it having run.
 */
package com.norrolix.unityplugins;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class MyNativeActivity extends NativeActivity
{
	private NativePlugin mNativePlugin;
	protected UnityPlayer mUnityPlayer;
	
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE events, which carry a repeat count or a character string, go straight to
		// the player. Everything else takes the normal dispatch path, which reaches onKeyDown and
		// onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// NativePlugin asks for permissions through this activity, so the answers are handed to it.
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		mNativePlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	
	// Create the UnityPlayer
	@Override protected void onCreate(Bundle icicle)
	{
		// Window features must be requested before content is set. takeSurface(null) gives up the
		// native surface that NativeActivity claims, so the UnityPlayer view can render instead.
		// RGB_565 selects a 16-bit pixel format.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		super.onCreate(icicle);
		getWindow().takeSurface( null );
		setTheme( android.R.style.Theme_NoTitleBar_Fullscreen );
		getWindow().setFormat( PixelFormat.RGB_565 );
		mUnityPlayer = new UnityPlayer(this);
		
		// When the player settings have no "hide_status_bar" entry, it defaults to true, so the
		// window goes fullscreen.
		if(mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
		     getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		
		// The plugin is created after the player exists and holds this activity. The permission
		// results and pass-through methods below depend on it.
		mNativePlugin = new NativePlugin(this);
	}
	
	// Quit Unity
	@Override protected void onDestroy ()
	{
		// The player is shut down before the activity's own teardown runs.
		mUnityPlayer.quit();
		super.onDestroy();
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyDown(keyCode, event);
	}
	
	@Override public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		return mUnityPlayer.onKeyMultiple(keyCode, repeatCount, event);
	}
	
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyUp(keyCode, event);
	}
	
	// Pause Unity
	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}
	
	// Resume Unity
	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}
	
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	public boolean verifyPurchase(String signedData, String signature, String publicKey)
	{
		// The parameter order differs between the two methods: this one takes signedData,
		// signature, publicKey, and NativePlugin receives publicKey first.
		return mNativePlugin.verifyPurchase(publicKey, signedData, signature);
	}
	
	public boolean checkMemory(long size)
	{
		return mNativePlugin.checkMemory(size);
	}
	
	public boolean getInstalledPackage(String packageName)
	{
		return mNativePlugin.getInstalledPackage(packageName);
	}
	
	public String UseHackTools()
	{
		return mNativePlugin.UseHackTools();
	}
	
	public boolean RootingCheck()
	{
		return mNativePlugin.RootingCheck();
	}
	
	public String registNotification(String str)
	{
		return mNativePlugin.registNotification(str);
	}
	
	public void unregistNotification()
	{
		mNativePlugin.unregistNotification();
	}
	
	public void sendMessage(String GameObject, String MethodName, String Message)
	{
		// Delivers Message to the method named MethodName on the Unity object named GameObject.
		UnityPlayer.UnitySendMessage(GameObject, MethodName, Message);
	}
}
