/*
 * Static helpers for package checks, sharing the store URL or a song through send, SMS and email
 * intents, window and keyboard control, exiting the process, device checks and install-time
 * queries. Several helpers read the current activity from GuiManager, and the sharing ones read
 * the store URL from ServerManager, so GuiManager must hold an activity before those run.
 * showShareDialog builds its list from isAppInstalled results and routes each choice to
 * shareByEmail, shareBySms or shareToApp.
 */
package com.dalrelix.colorseverywhere.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.ShareListAdapter;
import com.dalrelix.colorseverywhere.login.AnalyticsManager;
import com.dalrelix.colorseverywhere.login.AppDialogs;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.model.ShareItem;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.notification.NotificationService;

import com.google.android.gms.common.GoogleApiAvailability;
import java.util.ArrayList;

public class AppUtils
{
	// –––––––––––––––––––––––––––––––––––––––––––––––
	/** checks if app is installed **/
	// –––––––––––––––––––––––––––––––––––––––––––––––
	public static boolean isAppInstalled(Activity activity, String uri)
	{
		// The argument is a package name; getPackageInfo throws NameNotFoundException for an
		// absent package, which yields false.
		PackageManager pm = activity.getPackageManager();
		boolean app_installed = false;
		try
		{
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}



	// –––––––––––––––––––––––––––––––––––––––––––––––
	/** shares the player store url via email **/
	// –––––––––––––––––––––––––––––––––––––––––––––––
	public static void shareByEmail()
	{
		// Subject and body come from the activity held by GuiManager, not from a parameter, and
		// the body appends the store URL directly after email_text; the chooser lets the user pick
		// the mail app.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_SUBJECT, GuiManager.getInstance().getActivity().getText(R.string.email_subject));
		intent.putExtra(Intent.EXTRA_TEXT, GuiManager.getInstance().getActivity().getText(R.string.email_text) + ServerManager.getInstance().getStoreUrl());
		GuiManager.getInstance().getActivity().startActivity(Intent.createChooser(intent, "Send mail..."));
	}

	/**
	 * Shares the players url by Whatsapp, Facebook, Twitter ...
	 **/
	public static void shareToApp(Activity activity, String appName)
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		// Only these three names set a target package; any other name leaves the intent for the
		// system to resolve. The body ends with the store URL followed by a newline.
		if (appName.equals("WhatsApp"))
		{
			sendIntent.setPackage("com.whatsapp");
		}

		if (appName.equals("Facebook"))
		{
			sendIntent.setPackage("com.facebook.katana");
		}

		if (appName.equals("Twitter"))
		{
			sendIntent.setPackage("com.twitter.android");
		}

		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getText(R.string.whatsapp_text1) + ServerManager.getInstance().getStoreUrl() + "\n");
		activity.startActivity(sendIntent);
	}

	// –––––––––––––––––––––––––––––––––––––––––––––––
	/** shares the player store url via sms **/
	// –––––––––––––––––––––––––––––––––––––––––––––––
	public static void shareBySms(Activity activity)
	{
		// The sms: URI carries no number, and the sms_body extra holds share_sms_text followed
		// directly by the store URL.
		final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setData(Uri.parse("sms:"));
		smsIntent.putExtra("sms_body", activity.getText(R.string.share_sms_text).toString() + ServerManager.getInstance().getStoreUrl());
		activity.startActivity(smsIntent);
	}



	// –––––––––––––––––––––––––––––––––––––––––––––––
	/** returns the app version name **/
	// –––––––––––––––––––––––––––––––––––––––––––––––
	public static String getAppVersion(Activity activity)
	{
		String version = "";

		PackageInfo pInfo;
		try
		{
			// The package name comes from GuiManager's activity, while the PackageManager comes
			// from the parameter. If the lookup fails, the error is logged and the initial empty
			// version is returned.
			pInfo = activity.getPackageManager().getPackageInfo(GuiManager.getInstance().getActivity().getPackageName(), 0);
			version = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			ErrorLogger.logError(e);
		}

		return version;
	}



	// –––––––––––––––––––––––––––––––––––––––––––––––
	/*** hide or show status bar **/
	// –––––––––––––––––––––––––––––––––––––––––––––––
	@SuppressLint("NewApi")
	public static void setFullScreen(Activity activity, boolean isFull)
	{
		// From API 19, immersive sticky mode hides both the status bar and the navigation. Older
		// releases set FLAG_FULLSCREEN and use low profile instead. Leaving full screen reverses
		// each path, clearing FLAG_FULLSCREEN only on the older path, since only that path sets
		// it.
		if (isFull)
		{
			if (Build.VERSION.SDK_INT >= 19)
			{
				activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
				);
			}
			else
			{
				activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
				);
			}
		}
		else
		{
			if (Build.VERSION.SDK_INT >= 19)
			{
				activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
			else
			{
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
	}

	// ––––––––––––––––––––––––––––––––––––––––––––––––––
	/** show share options to the user */
	// ––––––––––––––––––––––––––––––––––––––––––––––––––
	public static void showShareDialog(final Activity activity)
	{
		try
		{
			// The list order is the display order: WhatsApp, Twitter, SMS, Email, Facebook. SMS
			// and Email are always present; the other three appear only when their package is
			// installed.
			final ArrayList<ShareItem> shareItems = new ArrayList<ShareItem>();

			if (isAppInstalled(activity, "com.whatsapp"))
			{
				shareItems.add(new ShareItem("WhatsApp", R.drawable.share_whatsapp_icon));
			}

			if (isAppInstalled(activity, "com.twitter.android"))
			{
				shareItems.add(new ShareItem("Twitter", R.drawable.share_twitter_icon));
			}

			shareItems.add(new ShareItem("SMS", R.drawable.share_sms_icon));
			shareItems.add(new ShareItem("Email", R.drawable.share_e_mail_icon));

			if (isAppInstalled(activity, "com.facebook.katana"))
			{
				shareItems.add(new ShareItem("Facebook", R.drawable.share_facebook_icon));
			}

			ShareListAdapter adapter = new ShareListAdapter(activity, shareItems);

			// The builder uses GuiManager's activity, while the adapter and the share calls use
			// the parameter.
			final AlertDialog.Builder builder = new AlertDialog.Builder(GuiManager.getInstance().getActivity());

			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// which indexes shareItems because the adapter is built from the same list.
					// Each tap starts one share, logs one analytics event and dismisses. Example:
					// with only Twitter installed, the list is Twitter, SMS, Email, so which 1
					// selects SMS.
					if (shareItems.get(which).getName().equals("Email"))
					{
						shareByEmail();
						AnalyticsManager.instance.eventShare("Email");
					}

					if (shareItems.get(which).getName().equals("WhatsApp"))
					{
						shareToApp(activity, "WhatsApp");
						AnalyticsManager.instance.eventShare("WhatsApp");
					}

					if (shareItems.get(which).getName().equals("Twitter"))
					{
						shareToApp(activity, "Twitter");
						AnalyticsManager.instance.eventShare("Twitter");
					}

					if (shareItems.get(which).getName().equals("SMS"))
					{
						shareBySms(activity);
						AnalyticsManager.instance.eventShare("SMS");
					}

					if (shareItems.get(which).getName().equals("Facebook"))
					{
						shareToApp(activity, "Facebook");
						AnalyticsManager.instance.eventShare("Facebook");
					}

					dialog.dismiss();
				}
			});

			builder.setTitle(R.string.share_playtube_chooser);
			builder.setIcon(R.drawable.ic_launcher);

			// The cancel listener is empty because an AlertDialog button already dismisses the
			// dialog.
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{

				}
			});

			builder.create().show();
		}
		catch (Exception e)
		{
			// Any exception while building or showing the dialog is logged, and no dialog appears.
			ErrorLogger.logError(e);
		}
	}

	/**
	 * Exits the application by killing its process
	 */
	public static void exitApp(Activity activity)
	{
		try
		{
			// Cancelling the notification and stopping the service are inside the try, so a
			// failure there is logged and the process is still killed below.
			NotificationManager mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

			mgr.cancel(NotificationService.NOTIFICATION_ID);

			activity.stopService(new Intent(GuiManager.getInstance().getActivity(), NotificationService.class));
		}
		catch (Exception e)
		{
			ErrorLogger.logError(e);
		}

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// ––––––––––––––––––––––––––––––––––––––––––––––––––
	/** Hides the KeyBoard with a delay of 200ms */
	// ––––––––––––––––––––––––––––––––––––––––––––––––––
	public static void hideKeyboardDelayed(final View view)
	{
		// The hide runs 200 ms later on the view's message queue, and the InputMethodManager is
		// fetched from GuiManager's activity at that moment, not when the call is made. A null
		// view does nothing.
		if (view != null)
		{
			view.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					InputMethodManager imm = (InputMethodManager) GuiManager.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

					if (imm != null)
					{
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				}
			}, 200);
		}
	}

	// ––––––––––––––––––––––––––––––––––––––––––––––––––
	/** Shows the KeyBoard with a delay of 200ms */
	// ––––––––––––––––––––––––––––––––––––––––––––––––––
	public static void showKeyboardDelayed(final View view)
	{
		// Uses the same 200 ms posting as hideKeyboardDelayed, but passes the view itself to
		// showSoftInput rather than its window token.
		if (view != null)
		{
			view.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					InputMethodManager imm = (InputMethodManager) GuiManager.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

					if (imm != null)
					{
						imm.showSoftInput(view, 0);
					}
				}
			}, 200);
		}
	}

	// ––––––––––––––––––––––––––––––––––––––––––––––––––
	/** Hides the KeyBoard takes a view reference **/
	// ––––––––––––––––––––––––––––––––––––––––––––––––––
	public static void hideKeyboard(View view)
	{
		if (view != null)
		{
			// Runs at once, unlike hideKeyboardDelayed, and needs GuiManager to hold an activity.
			InputMethodManager imm = (InputMethodManager) GuiManager.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null)
			{
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	public static void shareSongChooser(Activity activity, YouTubeFile youTubeFile)
	{
		// A null file shows the settings_share_no_song_play toast instead of sharing.
		if (youTubeFile != null)
		{
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");

			share.putExtra(Intent.EXTRA_SUBJECT, youTubeFile.getTitle());
			// For title "X" the text reads: Watch "X", a blank line, the duration, a blank line,
			// "Sent with" plus the app name, then the store URL, each on its own line.
			share.putExtra(Intent.EXTRA_TEXT, "Watch \"" + youTubeFile.getTitle() + "\"\n" + "\n" + youTubeFile.getDuration() + "\n\nSent with " + activity.getResources().getString(R.string.app_name) + "\n" + ServerManager.getInstance().getStoreUrl() + "\n");

			activity.startActivity(Intent.createChooser(share, "Share via"));
		}
		else
		{
			Toast.makeText(activity, activity.getString(R.string.settings_share_no_song_play), Toast.LENGTH_SHORT).show();
		}
	}

	public static void shareSong(Context context, YouTubeFile youTubeFile)
	{
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		// FLAG_ACTIVITY_NEW_TASK lets a non-Activity Context start the share activity. Unlike
		// shareSongChooser, no chooser is used and the file is not null-checked.
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		share.setType("text/plain");

		share.putExtra(Intent.EXTRA_SUBJECT, youTubeFile.getTitle());
		share.putExtra(Intent.EXTRA_TEXT, "Watch \"" + youTubeFile.getTitle() + "\"\n" + "\n" + youTubeFile.getDuration() + "\n\nSent with " + context.getResources().getString(R.string.app_name) + "\n" + ServerManager.getInstance().getStoreUrl() + "\n");

		context.startActivity(share);
	}

	public static void openUrl(String url, Activity activity)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The url is parsed as given, and the system picks which app views it.
		i.setData(Uri.parse(url));

		activity.startActivity(i);
	}

	public static boolean isPlayServicesAvailable(Context context)
	{
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

		int status = googleApiAvailability.isGooglePlayServicesAvailable(context);

		// 0 means the services are available
		return status == 0;
	}

	public static void checkDeviceWarning(Activity activity)
	{
		// isTabletDevice returns false, so only the model check can trigger the dialog, and only
		// outside Play Store mode.
		if (isGalaxyS8() || isTabletDevice())
		{
			if (!ServerManager.isPlayStoreMode())
			{
				AppDialogs.showPowerSaveModeDialog(activity);
			}
		}
	}

	public static boolean isTabletDevice()
	{
		return false;
	}

	public static boolean isGalaxyS8()
	{
		// Build.MODEL is upper-cased before the prefix test, so "sm-g955f" matches the second
		// prefix.
		if (Build.MODEL.toUpperCase().startsWith("SM-G950") || Build.MODEL.toUpperCase().startsWith("SM-G955"))
		{
			return true;
		}

		return false;
	}

	public static AudioManager getAudioManager(Context context)
	{
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// returns the height of the status bar
	// ///////////////////////////////////////////////////////////////////////////
	public static int getStatusBarHeight(Resources resources)
	{
		int result = 0;

		if (resources != null)
		{
			// The height comes from the platform's status_bar_height dimension, looked up by name.
			// A null Resources or an identifier of 0 yields 0 pixels.
			int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0)
			{
				result = resources.getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// checks if its a fresh install
	// ///////////////////////////////////////////////////////////////////////////
	public static boolean isFreshInstall(Context context)
	{
		try
		{
			// Equal firstInstallTime and lastUpdateTime mean the package has not been updated
			// since install. A failed package lookup also returns true.
			if (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime == context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime)
			{
				return true;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return true;
		}

		return false;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// checks if the app has been updated
	// ///////////////////////////////////////////////////////////////////////////
	public static boolean hasBeenUpdated(Context context)
	{
		try
		{
			// This is the inverse test of isFreshInstall, but a lookup failure returns false here,
			// so on failure the pair still reads fresh true and updated false.
			if (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime != context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return false;
	}


}
