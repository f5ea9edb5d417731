/*
 * On each content change, reads the music-stream volume and compares it with the last value seen.
 * Only when the volume differs does it push the new level to PlayerManager.
 */
package com.dalrelix.colorseverywhere.services;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.dalrelix.colorseverywhere.login.PlayerManager;

public class VolumeObserver extends ContentObserver
{
	private Context context;
	private int lastVolume;

	public VolumeObserver(Context context, Handler handler)
	{
		super(handler);
		this.context = context;

		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		// Seeding from the current volume means the first onChange acts only on a real change.
		lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public boolean deliverSelfNotifications()
	{
		return super.deliverSelfNotifications();
	}

	@Override
	public void onChange(boolean selfChange)
	{
		super.onChange(selfChange);

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Example: lastVolume 7 and currentVolume 5 give delta 2, so lastVolume becomes 5 and 5.0f
		// is sent. The sign of delta is not used, and lastVolume updates even when no seek bar
		// exists.
		int delta = lastVolume - currentVolume;

		if (delta != 0)
		{
			lastVolume = currentVolume;

			if (PlayerManager.getInstance().getVolumeSeekBar() != null)
			{
				PlayerManager.getInstance().setVolumeLevel((float)currentVolume);
			}
		}
	}
}
