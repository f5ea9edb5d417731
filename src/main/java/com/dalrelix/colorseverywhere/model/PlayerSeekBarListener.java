/*
 * Connects a seek bar to the web player. While the thumb moves, the position is written to the
 * current-time and preview labels. When the touch is released, the player seeks to that position.
 * The tracking flag, exposed through isTracking, is true between the start and the end of a touch.
 */
package com.dalrelix.colorseverywhere.model;

import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.util.TimeUtils;
import com.dalrelix.colorseverywhere.view.PlayerWebView;

public class PlayerSeekBarListener extends PlaybackSeekListener implements
		SeekBar.OnSeekBarChangeListener {
	@SuppressWarnings("unused")
	private static final String TAG = "MyOnSeekBarChangeListenr";

	private PlayerWebView playerView;
	/**
	 * Treated as milliseconds: the seek divides it by 1000, so 95500 seeks to second 95 and the
	 * fraction is dropped.
	 */
	private int progress = 0;// Position of drag point
	private int lastProgress;// Position of last drag point
	private TextView currentTimeLabel;
	private TextView durationLabel2;
	private TextView previewLabel;
	private TextView remainingLabel2;
	private boolean tracking = false;


	public PlayerSeekBarListener(PlayerWebView playerView,
			TextView currentTimeLabel, TextView duration, TextView previewLabel,
			TextView remaining) {
		super();
		this.playerView = playerView;
		this.currentTimeLabel = currentTimeLabel;
		this.durationLabel2 = duration;
		this.previewLabel = previewLabel;
		this.remainingLabel2 = remaining;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// fromUser is not checked, so the labels also follow progress set by code, not only drags
		// by the user.
		this.progress = progress;
		TimeUtils.setDurationText(currentTimeLabel, progress);
		TimeUtils.setDurationText(previewLabel, progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		tracking = true;
	}

	/**
	 * Seeks the player to the dragged position (in seconds) when something is
	 * playing or paused.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		tracking = false;
		// The seek needs a current file in the queue, a player view, and a player that is playing
		// or paused; otherwise releasing the thumb leaves playback unchanged.
		if (PlaylistQueue.getInstance().getCurrentFile() != null
				&& playerView != null
				&& (playerView.isPlaying() || PlayerManager.getInstance()
						.isPaused())) {
			playerView.seekTo(this.progress / 1000);
			lastProgress = progress;
			// Progress updates are switched on in PlayerManager once the seek has been sent.
			PlayerManager.getInstance().setProgressUpdates(true);
		}
	}

	@Override
	public boolean isTracking() {
		return tracking;
	}

}
