/*
 * Re-attaches the player views when the service is created, but only while GuiManager holds an
 * activity; PlayerManager.getInstance() must then be a PlayerManagerWebView or the cast throws.
 * Start requests return START_NOT_STICKY, so the system does not recreate the service after
 * killing it. onBind returns null, so the service can be started but not bound.
 */
package com.dalrelix.colorseverywhere.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlayerManagerWebView;

public class BackgroundPlayerService extends Service
{
	public static final String SHOW_PLAYER = "show_player";
	public static final String HIDE_PLAYER = "hide_player";
	public static final String PLAYER_ACTION = "player_action";

	String currentAction;
	int playerState;


	@Override
	public void onCreate()
	{
		super.onCreate();
		resumePlayer();
	}

	private void resumePlayer()
	{
		if (GuiManager.getInstance().getActivity() != null)
		{
			((PlayerManagerWebView) PlayerManager.getInstance()).setupPlayerViews();
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		return START_NOT_STICKY;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

}
