/*
 * Shows or clears ads when connectivity changes, acting only while GuiManager holds an activity.
 * The network type comes from NetworkStateHelper.getNetworkType, and any exception is caught and
 * logged.
 */
package com.dalrelix.colorseverywhere.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dalrelix.colorseverywhere.login.AdsManager;
import com.dalrelix.colorseverywhere.login.GuiManager;

public class NetworkChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			if (context != null && intent != null && GuiManager.getInstance().getActivity() != null)
			{
				int networkStatus = NetworkStateHelper.getNetworkType(context);

				// Wi-Fi and mobile take the same path. An ad is requested only if the ad frame
				// exists, is GONE and has no children, so a frame already showing or holding an ad
				// is left alone.
				if (networkStatus == NetworkStateHelper.TYPE_WIFI)
				{
					if (AdsManager.getInstance().getAdFrame() != null && AdsManager.getInstance().getAdFrame().getVisibility() == View.GONE && AdsManager.getInstance().getAdFrame().getChildCount() == 0)
					{
						AdsManager.getInstance().showNextAd();
					}
				}
				if (networkStatus == NetworkStateHelper.TYPE_MOBILE)
				{
					if (AdsManager.getInstance().getAdFrame() != null && AdsManager.getInstance().getAdFrame().getVisibility() == View.GONE && AdsManager.getInstance().getAdFrame().getChildCount() == 0)
					{
						AdsManager.getInstance().showNextAd();
					}
				}
				// With no network, a visible frame is cleared. Other network types, or a frame
				// that is not visible, cause no action.
				if (networkStatus == NetworkStateHelper.TYPE_NONE)
				{
					if (AdsManager.getInstance().getAdFrame() != null && AdsManager.getInstance().getAdFrame().getVisibility() == View.VISIBLE)
					{
						AdsManager.getInstance().clearAdFrame();
					}
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
		}
	}
}
