/*
 * On any broadcast it receives, makes sure a CallStateListener is listening to TelephonyManager
 * call-state changes. The listener lives in a static field, so it outlives each receiver instance.
 */
package com.dalrelix.colorseverywhere.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class IncomingCall extends BroadcastReceiver
{
	private static CallStateListener callStateListener;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Registers a single CallStateListener once per process; later broadcasts reuse it.
		if (callStateListener == null)
		{
			callStateListener = new CallStateListener();
			telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

	}

}
