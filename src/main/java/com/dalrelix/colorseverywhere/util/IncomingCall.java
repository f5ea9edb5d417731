package com.dalrelix.colorseverywhere.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class IncomingCall extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Registers a new CallStateListener on every broadcast; nothing here unregisters one.
		telephony.listen(new CallStateListener(), PhoneStateListener.LISTEN_CALL_STATE);

	}

}
