package com.dalrelix.colorseverywhere.util;

import android.content.Context;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;

import java.util.Date;

/**
 * This class detects phone calls and pauses/plays the player accordingly.
 * 
 * User receives an incoming call -> pause player
 * 
 * User makes an outgoing call -> pause player
 * 
 * User ends the call or misses it -> play player
 * 
 */
public class CallReceiver extends PhonecallReceiver
{
	/**
	 * These flags are static because each broadcast may reach a new receiver instance.
	 */
	private static boolean wasPlaying = false;
	public static boolean pausedByCall = false;

	@Override
	protected void onIncomingCallRinging(Context ctx, String number, Date start)
	{
		if (GuiManager.getInstance().getActivity() != null && PlayerManager.getInstance().isBusy())
		{
			PlayerManager.getInstance().setCorner(false, PlayerManager.CornerPosition.TOP_RIGHT);
		}

		// wasPlaying is set true when the player is not playing (paused or stopped). It is false
		// when this call does the pausing, which pausedByCall also records.
		if (!PlayerManager.getInstance().isPlayingFlag())
		{
			wasPlaying = true;
		}
		else
		{
			wasPlaying = false;
			pausedByCall = true;
			PlayerManager.getInstance().pause();
		}
	}

	@Override
	protected void onOutgoingCallStarted(Context ctx, String number, Date start)
	{
		if (GuiManager.getInstance().getActivity() != null && PlayerManager.getInstance().isBusy())
		{
			PlayerManager.getInstance().setCorner(false, PlayerManager.CornerPosition.TOP_RIGHT);
		}

		if (!PlayerManager.getInstance().isPlayingFlag())
		{
			wasPlaying = true;
		}
		else
		{
			wasPlaying = false;
			pausedByCall = true;
			PlayerManager.getInstance().pause();
		}
	}

	@Override
	protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end)
	{
		// togglePlayPause runs unless the player was not playing before the call and no call paused it.
		// Toggling rather than playing relies on the player still being paused.
		if (wasPlaying && pausedByCall == false)
		{
			// nothing
		}
		else
		{
			pausedByCall = false;
			PlayerManager.getInstance().togglePlayPause();
		}
	}

	@Override
	protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end)
	{
		if (wasPlaying && pausedByCall == false)
		{
			// nothing
		}
		else
		{
			pausedByCall = false;
			PlayerManager.getInstance().togglePlayPause();
		}
	}

	@Override
	protected void onMissedCall(Context ctx, String number, Date start)
	{
		if (wasPlaying && pausedByCall == false)
		{
			// nothing
		}
		else
		{
			pausedByCall = false;
			PlayerManager.getInstance().togglePlayPause();
		}
	}

}
