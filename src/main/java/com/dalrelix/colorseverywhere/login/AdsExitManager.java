/*
 * Chooses and shows at most one interstitial ad when the app is exiting, then hands control back
 * through ExitCallback.onExit. showAd checks the secondary ad mode, advances a cursor through the
 * network codes given to setAdOrder, and recurses past any slot whose time gate or song-count gate
 * does not pass. showSmaatoAd and showAppLovinAd load an interstitial and, when it fails to load
 * or is closed after being shown, finish the GuiManager activity before calling onExit. The cursor
 * is never reset in this class, so once the last slot has been used every later showAd call exits
 * at once.
 */
package com.dalrelix.colorseverywhere.login;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.AppConstants;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.smaato.sdk.interstitial.EventListener;
import com.smaato.sdk.interstitial.Interstitial;
import com.smaato.sdk.interstitial.InterstitialAd;
import com.smaato.sdk.interstitial.InterstitialError;
import com.smaato.sdk.interstitial.InterstitialRequestError;

public class AdsExitManager
{
	private static final String TAG = "AdsExitManager";
	/**
	 * Network codes in slot order, read only by showAd. It must be non-empty before showAd runs in
	 * enabled mode, because the first call reads adOrder[0] directly.
	 */
	private String[] adOrder;
	/**
	 * Cursor into adOrder; -1 means no slot has been tried yet.
	 */
	private int adIndex = -1;

	private static final AdsExitManager instance = new AdsExitManager();

	static AdsExitManager getInstance()
	{
		return instance;
	}

	private AdsExitManager()
	{

	}

	public void setAdOrder(String[] adOrder)
	{
		this.adOrder = adOrder;
	}

	/**
	 * Determines whether to show an ad or not, this method can recurse until it
	 * finds an ad type to show, yes, even none.
	 */
	void showAd(final Activity activity, final ExitCallback callback)
	{

        // When the secondary mode is anything but enabled, the exit happens without moving the
        // cursor or contacting any ad network.
        if(!AdsManager.getInstance().getSecondaryMode().equals(AdsManager.enabledValue))
        {
            callback.onExit();
            return;
        }

		// Next ad slot
		if (adIndex == -1)
			adIndex = 0;
		else if (adIndex >= adOrder.length - 1)
		{
			callback.onExit();
			return;
		}
		else
			++adIndex;








		// Example with three slots: the index goes -1→0→1→2, and the next call exits. Each retry
		// advances the index, so recursion depth is bounded by adOrder.length. Codes other than
		// "3" and "5" show no ad and go on to the next slot.
		switch (adOrder[adIndex])
		{
			// Smaato Ad
			case "3":
				if (AndroidUtils.isUpdateDue(activity, AppConstants.PreferenceKeys.SMAATO_EXIT_AD_TIME_KEY, true))
				{
					showSmaatoAd(activity,callback);
				}
				else
				{
					// Try again
					showAd(activity,callback);
				}
				break;
			case "4":
				if (AndroidUtils.isUpdateDue(activity, AppConstants.PreferenceKeys.STARTAPP_EXIT_AD_TIME_KEY, true))
				{
					// Nothing is shown for this slot
					showAd(activity,callback);
				}
				else
				{
					// Try again
					showAd(activity,callback);
				}
				break;
			// AppLovin Ad
			case "5":
				// With the default of 15, a history count of 14 skips this slot even when the time
				// gate is due, while a count of 15 lets it through.
				if (AndroidUtils.isUpdateDue(activity, AppConstants.PreferenceKeys.APPLOVIN_EXIT_AD_TIME_KEY, false)
						// Only show once enough songs were heard
						&& PlaylistDatabase.getInstance().getHistoryCount() >= PreferenceStore.getInstance().getIntWithDefault("MIN_SONG_HEARD_BEFORE_SHOW_SPLASH_INTERSTITIAL", 15))
				{
					showAppLovinAd(activity,callback);
				}
				else
				{
					// Try again
					showAd(activity,callback);
				}
				break;
			default:
				showAd(activity,callback);
				break;
		}
	}

	private void showAppLovinAd(final Activity activity, final ExitCallback callback)
	{
		try
		{
			// Index 0 makes the load callbacks act only once, whichever of adReceived or
			// failedToReceiveAd fires first. Index 1 records a real display, so adHidden exits
			// only after the ad was shown. An array is used because the anonymous listeners can
			// only capture effectively final locals.
			final boolean[] shown = new boolean[]{false, false};



			final AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(activity), activity);
			dialog.setAdLoadListener(new AppLovinAdLoadListener()
			{
				public void adReceived(AppLovinAd appLovinAd)
				{
					// Account for additional calls
					if (!shown[0])
					{
						shown[0] = true;
						dialog.show();
						// Recording the time restarts the gate that showAd checks for this key
						// before choosing AppLovin again.
						AndroidUtils.recordUpdateTime(AppConstants.PreferenceKeys.APPLOVIN_EXIT_AD_TIME_KEY);
					}
				}

				public void failedToReceiveAd(int i)
				{
					if (!shown[0])
					{
						shown[0] = true;

						GuiManager.getInstance().getActivity().finish();
						 callback.onExit();
					}
				}
			});

			dialog.setAdDisplayListener(new AppLovinAdDisplayListener()
			{
				public void adDisplayed(AppLovinAd appLovinAd)
				{
					shown[1] = true;
				}

				public void adHidden(AppLovinAd appLovinAd)
				{
					// Exit only if the ad was actually displayed
					if (shown[1]) {
						GuiManager.getInstance().getActivity().finish();
						  callback.onExit();
					}
				}
			});

			dialog.setAdClickListener(new AppLovinAdClickListener()
			{
				public void adClicked(AppLovinAd appLovinAd)
				{

				}
			});

			dialog.setAdVideoPlaybackListener(new AppLovinAdVideoPlaybackListener()
			{
				public void videoPlaybackBegan(AppLovinAd appLovinAd)
				{

				}

				public void videoPlaybackEnded(AppLovinAd appLovinAd, double v, boolean b)
				{

				}
			});

			dialog.show();
		}
		catch (Exception e)
		{
			// Only the exception is logged here; onExit is not called on this path.
			ErrorLogger.logException(e);

		}
	}



	/**
	 * Callback interface for ad exits
	 */
	public interface ExitCallback
	{
		/**
		 * Called when the exit flow ends, whether because an ad was closed or because it failed to
		 * load.
		 */
		void onExit();
	}


	private void showSmaatoAd(final Activity activity, final ExitCallback callback){
		EventListener mMillennialListener = new EventListener()
		{

			@Override
			public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
				// The ad is shown on the activity passed in, while the exit paths below finish the
				// activity held by GuiManager.
				interstitialAd.showAd(activity);

			}

			@Override
			public void onAdFailedToLoad(@NonNull InterstitialRequestError interstitialRequestError) {
				GuiManager.getInstance().getActivity().finish();
				callback.onExit();

			}

			@Override
			public void onAdImpression(@NonNull InterstitialAd interstitialAd) {

			}

			@Override
			public void onAdOpened(@NonNull InterstitialAd interstitialAd) {

			}

			@Override
			public void onAdClicked(@NonNull InterstitialAd interstitialAd) {

			}

			@Override
			public void onAdClosed(@NonNull InterstitialAd interstitialAd) {
				GuiManager.getInstance().getActivity().finish();
				callback.onExit();
			}

			@Override
			public void onAdTTLExpired(@NonNull InterstitialAd interstitialAd) {

			}

			@Override
			public void onAdError(@NonNull InterstitialAd interstitialAd, @NonNull InterstitialError interstitialError) {
			}
		};
		// Playback is paused before the request, so it stays paused whether the ad loads, fails or
		// is closed.
		PlayerManager.getInstance().pause();

		Interstitial.loadAd(AdsManager.interstitialSmaatoId,mMillennialListener);

	}


}
