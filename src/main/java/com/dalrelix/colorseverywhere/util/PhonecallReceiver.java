package com.dalrelix.colorseverywhere.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalrelix.colorseverywhere.login.GuiManager;

import java.util.Date;

/**
 * Turns phone-state broadcasts into call lifecycle callbacks. States 0, 1 and 2 are compared
 * against TelephonyManager's IDLE, RINGING and OFFHOOK constants, so they must keep those values.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver
{
	// Static so the call data is remembered between receiver instances
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static Date callStartTime;
	private static boolean isIncomingCall;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String state = null;
		String number = null;

		if (intent != null && intent.getExtras() != null)
		{
			// A missing state reads as "" and is skipped below. The number can be empty.
			state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE, "");
			number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER, "");
		}

		if (!TextUtils.isEmpty(state))
		{
			int activityState;

			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
			{
				activityState = 1;
			}
			else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
			{
				activityState = 2;
			}
			else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
			{
				activityState = 0;
			}
			else
			{
				// An unrecognised state is treated as idle.
				activityState = 0;
			}

			// Without an activity nothing is dispatched and lastState stays unchanged. The next
			// broadcast is then compared against the older state.
			if (GuiManager.getInstance().getActivity() != null)
			{
				dispatchCallState(context, activityState, number);
			}
		}
	}

	/**
	 * This method handles the calling of the appropriate methods that your class extends PhonecallReceiver should handle
	 * 
	 * @param mContext {@link Context} as passed to the {@link PhonecallReceiver#onReceive(Context, Intent)} method
	 * @param activityState the new state the phone has changed to 0 for idle, 1 for ringing, 2 for offhook
	 * @param number the incoming or outgoing number as applicable
	 */
	public void dispatchCallState(Context mContext, int activityState, String number)
	{
		// No change, debounce extras
		if (lastState == activityState)
		{
			// A repeated broadcast of the same state is ignored, so each transition fires at most
			// once.
			return;
		}
		else
		{
			switch (activityState)
			{
				case (1):
				{
					isIncomingCall = true;
					callStartTime = new Date();
					onIncomingCallRinging(mContext, number, callStartTime);
				}
					break;

				case (2):
				{
					// Transition of ringing->offhook are pickups of incoming calls. Nothing done on them
					if (lastState != TelephonyManager.CALL_STATE_RINGING)
					{
						isIncomingCall = false;
						callStartTime = new Date();
						onOutgoingCallStarted(mContext, number, callStartTime);
					}
				}
					break;

				case (0):
				{
					// Went to idle-- this is the end of a call. What type depends on previous state(s)
					if (lastState == TelephonyManager.CALL_STATE_RINGING)
					{
						// Ring but no pickup- a miss
						onMissedCall(mContext, number, callStartTime);
					}
					else
					{
						// The flag set at the last ringing or outgoing start decides which end
						// handler runs.
						if (isIncomingCall)
						{
							onIncomingCallEnded(mContext, number, callStartTime, new Date());
						}
						else
						{
							onOutgoingCallEnded(mContext, number, callStartTime, new Date());
						}
					}
				}
					break;
			}
			lastState = activityState;
		}
	}

	/**
	 * Derived classes should override these to respond to specific events of interest
	 */
	protected void onIncomingCallRinging(Context ctx, String number, Date start)
	{}

	/**
	 * Derived classes should override these to respond to specific events of interest
	 */
	protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end)
	{}

	/**
	 * Derived classes should override these to respond to specific events of interest
	 */
	protected void onOutgoingCallStarted(Context ctx, String number, Date start)
	{}

	/**
	 * Derived classes should override these to respond to specific events of interest
	 */
	protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end)
	{}

	/**
	 * Derived classes should override these to respond to specific events of interest
	 */
	protected void onMissedCall(Context ctx, String number, Date start)
	{}
}
