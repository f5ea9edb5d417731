/*
 * Listens for ACTION_CLOSE_SYSTEM_DIALOGS and calls HomeKeyListener.onHomeKeyPressed when the
 * "reason" extra matches one of the four reason strings held in the fields.
 */
package com.dalrelix.colorseverywhere.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class HomeKeyEventReceiver extends BroadcastReceiver
{
	public final String tag = "HomeKeyEventReceiver";

	Context context;
	HomeKeyListener listener;
	String reasonKey = "reason";
	String homeKeyReason = "homekey";
	String assistReason = "assist";
	String recentAppsReason = "recentapps";
	String voiceInteractionReason = "voiceinteraction";


	public interface HomeKeyListener
	{
		public void onHomeKeyPressed();
	}

	public HomeKeyEventReceiver(Context context, HomeKeyListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
		{
			String reason = intent.getStringExtra(reasonKey);
			// TextUtils.equals tolerates a null reason, so a broadcast without the extra, or with
			// any other reason, falls through every branch and is ignored. Home, voice
			// interaction, assist and recent apps all produce the same callback.
			if (TextUtils.equals(reason, homeKeyReason))
			{
				// home button
				listener.onHomeKeyPressed();
			}
			else if (TextUtils.equals(reason, voiceInteractionReason))
			{
				listener.onHomeKeyPressed();
			}
			else if (TextUtils.equals(reason, assistReason))
			{
				listener.onHomeKeyPressed();
			}
			else if (TextUtils.equals(reason, recentAppsReason))
			{
				// recent apps button
				listener.onHomeKeyPressed();
			}
		}
	}
}
