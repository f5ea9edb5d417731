/*
 * Turns screen-off and screen-on broadcasts into ScreenStateListener callbacks, using isUnlocked
 * to decide whether a screen-on is reported. isUnlocked checks, in order, whether the display is
 * interactive, whether the device is provisioned and whether the keyguard restricts input. The two
 * static helpers answer the first two questions, with fallbacks for older API levels. The listener
 * given to the constructor is called without a null check, so it must be non-null before the
 * receiver is registered.
 */
package com.dalrelix.colorseverywhere.services;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

public class BackgroundLockScreenReceiver extends BroadcastReceiver
{
	public final String tag = "LockScreenReceiver";

	Context context;
	ScreenStateListener listener;

	public interface ScreenStateListener
	{
		public void onScreenStateChanged(boolean isScreenOn);
	}

	public BackgroundLockScreenReceiver(Context context, ScreenStateListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if (Intent.ACTION_SCREEN_OFF.equals(action))
		{
			Log.i(tag, "ACTION_SCREEN_OFF");
			// The lock check here only affects what is logged. The listener is told false for every
			// screen-off, locked or not.
			if (isUnlocked(context))
			{
				Log.i(tag, "screen is unlocked\n\n");
			}
			else
			{
				Log.i(tag, "screen is locked\n\n");
			}
			
			// reported whether the screen was locked or not
			listener.onScreenStateChanged(false);
		}
		else if (Intent.ACTION_SCREEN_ON.equals(action))
		{
			Log.i(tag, "ACTION_SCREEN_ON");
			// When the screen turns on while locked, nothing is reported. The listener hears true
			// only for a screen that is already unlocked.
			if (isUnlocked(context))
			{
				Log.i(tag, "screen is unlocked\n\n");
				listener.onScreenStateChanged(true);
			}
			else
			{
				Log.i(tag, "screen is locked\n\n");
			}
		}
		// ACTION_USER_PRESENT is only logged; it never reaches the listener.
		if (Intent.ACTION_USER_PRESENT.equals(action))
		{
			Log.i(tag, "screen user is present - on and unlocked");
		}
	}

	/**
	 * Returns false when the screen is not interactive and true on an unprovisioned device.
	 * Otherwise it returns true only when a KeyguardManager is available and not in restricted
	 * input mode, so a missing keyguard service counts as locked.
	 */
	public boolean isUnlocked(Context context)
	{
		if (!isScreenInteractive(context))
		{
			Log.i(tag, "device is NOT interactive");
			return false;
		}

		Log.i(tag, "device is interactive");

		if (!isDeviceProvisioned(context))
		{
			Log.i(tag, "device is not provisioned");
			// screen and device are not locked
			return true;
		}

		Object keyguardObj = context.getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardObj != null)
		{
			KeyguardManager keyguardManager = (KeyguardManager) keyguardObj;
			if (!keyguardManager.inKeyguardRestrictedInputMode())
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isScreenInteractive(Context context)
	{
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// From API 20 (KITKAT_WATCH) isInteractive is used; older releases fall back to
		// isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
		{
			return powerManager.isInteractive();
		}
		return powerManager.isScreenOn();
	}

	private static boolean isDeviceProvisioned(Context context)
	{
		// Settings.Global exists only from API 17, so earlier releases are treated as provisioned,
		// as are a null Context and a null ContentResolver.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return true;
		}

		if (context == null)
		{
			return true;
		}

		if (context.getContentResolver() == null)
		{
			return true;
		}

		// A missing setting reads as the default 0, which counts as not provisioned.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
	}
}
