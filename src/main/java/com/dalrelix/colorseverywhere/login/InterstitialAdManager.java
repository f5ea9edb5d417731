/*
 * Keeps one ready interstitial each from the Millennial and Smaato SDKs and shows one of them per
 * showNextAd call, following the codes in adSequence. start begins both loads once. A slot whose
 * ad is not ready starts a reload and falls through to the next slot in the same call. Failed
 * loads are retried on the main looper after DEFAULT_REFRESH_AFTER_FAILED, and each network counts
 * consecutive attempts against INTERSTITIAL_RETRY_AMOUNT, resetting the count on a successful
 * load. The class also stores a position value and the per-event InterstitialEventCount list that
 * findResult searches.
 */
package com.dalrelix.colorseverywhere.login;

import android.os.Handler;
import android.os.Looper;

import com.dalrelix.colorseverywhere.networking.response.InterstitialEventCount;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.millennialmedia.InterstitialAd;
import com.smaato.sdk.interstitial.EventListener;
import com.smaato.sdk.interstitial.Interstitial;
import com.smaato.sdk.interstitial.InterstitialError;
import com.smaato.sdk.interstitial.InterstitialRequestError;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;

/**
 * Keeps one preloaded interstitial per ad network and the server-provided InterstitialEventCount list. Ads are
 * shown in the order given by adSequence.
 */
public class InterstitialAdManager
{
	/**
	 * Event ids that findResult compares against InterstitialEventCount.getEvent.
	 */
	public static final String ADD_TO_PLAYLIST_EVENT = "0";
	public static final String LYRICS_EVENT = "1";

	public static final String SLEEP_TIMER_EVENT = "2";

	public static final String DOUBLE_TAP_VIDEO = "3";

	public static final String VIDEO_EXPAND = "4";


	/**
	 * Value of the active flag; findResult tests getActive against the same string literal.
	 */
	public static final String AD_ACTIVE = "1";

	/**
	 * Milliseconds passed to Handler.postDelayed, so a failed load is retried about 10 seconds
	 * later.
	 */
	private static final int DEFAULT_REFRESH_AFTER_FAILED = 10_000;
	private static final int INTERSTITIAL_RETRY_AMOUNT = 3;

	private static final InterstitialAdManager instance = new InterstitialAdManager();
	private int position = 0;
	/**
	 * Starts empty. setResults may replace it with null, which findResult treats like an empty
	 * list.
	 */
	private List<InterstitialEventCount> results = new ArrayList<>();
	private String[] adSequence;
	/**
	 * Cursor into adSequence; -1 means the next call starts at slot 0.
	 */
	private int sequenceIndex = -1;
	private InterstitialAd millennialAd = null;
	private com.smaato.sdk.interstitial.InterstitialAd smaatoAd = null;
	private int millennialRetryCount = 0;
	private int smaatoRetryCount = 0;
	boolean started = false;

	public static InterstitialAdManager getInstance()
	{
		return instance;
	}

	public void start()
	{

		// The guard keeps repeated start calls from issuing extra loads or using up retry counts.
		if (!started) {
			started = true;
			loadMillennialAd();
			loadSmaatoAd();
		}
	}

	public void setAdSequence(String[] adSequence)
	{
		this.adSequence = adSequence;
	}

	/**
	 * Determines whether to show an interstitial ad or not, this method can
	 * recurse until it finds an ad type to show, yes, even none.
	 */
	void showNextAd()
	{

		// Next ad slot
		if (sequenceIndex == -1)
			sequenceIndex = 0;
		else if (sequenceIndex >= adSequence.length - 1)
		{
			// With a two-slot sequence, the calls go 0, then 1, then a call that resets to -1 and
			// shows nothing, then 0 again. A full cycle therefore takes the sequence length plus
			// one calls.
			sequenceIndex = -1;
			return;
		}
		else
			++sequenceIndex;

		// Codes other than "1" and "2" show nothing and end the call with the cursor already
		// advanced.
		switch (adSequence[sequenceIndex])
		{
			case "1":
				showMillennialAd();
				break;
			case "2":
				showSmaatoAd();
				break;


		}
	}

	private void showMillennialAd()
	{
		try
		{
			// A missing or unready ad does not stop the sequence. The fallback below recurses, and
			// the recursion ends at the latest when the cursor passes the last slot.
			if (millennialAd != null && millennialAd.isReady())
			{
				millennialAd.show(GuiManager.getInstance().getActivity());

			}
			else
			{
				// Load another one
				loadMillennialAd();

				// Try the next ad in the sequence
				showNextAd();
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	private void showSmaatoAd()
	{
		try
		{
			if (smaatoAd != null && smaatoAd.isAvailableForPresentation())
			{
				smaatoAd.showAd(GuiManager.getInstance().getActivity());

			}
			else
			{
				// Load another one
				loadSmaatoAd();

				// Try the next ad in the sequence
				showNextAd();
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}




	private void loadMillennialAd()
	{
		try
		{
			// Attempts 1 to 3 proceed and the fourth returns early. The count only drops back to 0
			// in onLoaded, so once the cap is passed no further Millennial load starts here,
			// including the reloads requested by showMillennialAd.
			if (++millennialRetryCount > INTERSTITIAL_RETRY_AMOUNT)
				return;

			millennialAd = InterstitialAd.createInstance(AdsManager.interstitialMillennialId);
			millennialAd.setListener(new InterstitialAd.InterstitialListener()
			{
				public void onLoaded(InterstitialAd interstitialAd)
				{
					millennialRetryCount = 0;

				}

				public void onLoadFailed(InterstitialAd interstitialAd, final InterstitialAd.InterstitialErrorStatus interstitialErrorStatus)
				{
					// Dropping the failed instance makes showMillennialAd see null and fall
					// through instead of using it.
					if (millennialAd != null)
					{
						millennialAd.setListener(null);
						millennialAd = null;
					}

					// Retry loading after a delay
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						public void run()
						{
							loadMillennialAd();
						}
					}, DEFAULT_REFRESH_AFTER_FAILED);
				}

				public void onShown(InterstitialAd interstitialAd)
				{

				}

				public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus)
				{

				}

				public void onClicked(InterstitialAd interstitialAd)
				{

				}

				public void onClosed(InterstitialAd interstitialAd)
				{

				}

				public void onAdLeftApplication(InterstitialAd interstitialAd)
				{

				}

				public void onExpired(InterstitialAd interstitialAd)
				{

				}
			});

			millennialAd.load(GuiManager.getInstance().getActivity(), null);
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);

		}
	}

	private void loadSmaatoAd(){
		try {
			if (++smaatoRetryCount > INTERSTITIAL_RETRY_AMOUNT)
				return;


			EventListener mMillennialListener = new EventListener()
			{

				@Override
				public void onAdLoaded(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {
				// Success resets the attempt count and publishes the ad that showSmaatoAd checks
				// with isAvailableForPresentation.
				smaatoRetryCount = 0;
				smaatoAd = interstitialAd;
				}

				@Override
				public void onAdFailedToLoad(@NonNull InterstitialRequestError interstitialRequestError) {
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						public void run()
						{
							loadSmaatoAd();
						}
					}, DEFAULT_REFRESH_AFTER_FAILED);

				}

				@Override
				public void onAdImpression(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {

				}

				@Override
				public void onAdOpened(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {

				}

				@Override
				public void onAdClicked(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {

				}

				@Override
				public void onAdClosed(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {

				}

				@Override
				public void onAdTTLExpired(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {

				}

				@Override
				public void onAdError(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd, @NonNull InterstitialError interstitialError) {

				}
			};


			Interstitial.loadAd(AdsManager.interstitialSmaatoId,mMillennialListener);

		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
}
	}
	public void setPosition(int position)
	{
		this.position = position;
	}

	public void setResults(List<InterstitialEventCount> results)
	{
		this.results = results;
	}

	public int getPosition()
	{
		return position;
	}

	public InterstitialEventCount findResult(String id)
	{

		// Returns the first entry whose event equals id and whose active flag is "1". A null or
		// empty list, no match, or an exception from an entry (such as a null event) all give
		// null, and the exception is logged.
		if (results == null || results.size() == 0) return null;

		try
		{
			for (InterstitialEventCount result : results)
			{
				if (result.getEvent().equals(id) && result.getActive().equals("1"))
					return result;
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
		return null;
	}

}
