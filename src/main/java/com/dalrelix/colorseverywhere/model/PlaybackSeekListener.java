/*
 * A seek bar listener that copies the thumb position into the elapsed and remaining labels while
 * it moves. When the user lets go, it seeks the player to that position, but only if the queue has
 * a current file that is playing or paused. A checked file is always sought. An unchecked file is
 * sought only below the manager's secondary progress, or when forceProgressReset is off. Progress
 * updates are turned back on in each of these branches, and isTracking lets other code tell
 * whether a drag is under way.
 */
package com.dalrelix.colorseverywhere.model;

import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.util.TimeUtils;

public class PlaybackSeekListener implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "MyOnSeekBarChangeListenr";

    /**
     * The latest bar value, passed straight to seekTo, so it is in the player's millisecond units.
     */
    private int progress = 0;
    private boolean tracking = false;
    private int lastSeekPosition;
    private TextView elapsedLabel;
    private TextView totalLabel;
    private TextView remainingLabel;
    private TextView durationLabel;
    private MediaPlayer player;

    /**
     * Leaves player and every label null; onStopTrackingTouch dereferences player once a current
     * file is set, so that path needs the other constructor.
     */
    public PlaybackSeekListener() {}

    public PlaybackSeekListener(MediaPlayer player, TextView elapsedLabel, TextView totalLabel, TextView remainingLabel, TextView durationLabel){
        this.player = player;
        this.elapsedLabel = elapsedLabel;
        this.totalLabel = totalLabel;
        this.remainingLabel = remainingLabel;
        this.durationLabel = durationLabel;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // update currently seeking progress
        this.progress = progress;

        TimeUtils.setDurationText(elapsedLabel, progress);
        // Both labels receive the same progress value here.
        TimeUtils.setDurationText(remainingLabel, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        // Nothing happens on release unless there is a current file and the player is either
        // playing or marked paused by the manager.
        if (PlaylistQueue.getInstance().getCurrentFile() != null && (player.isPlaying() || PlayerManager.getInstance().isPaused())){
            if (PlaylistQueue.getInstance().getCurrentFile().isChecked()) {
                player.seekTo(progress);
                lastSeekPosition = progress;
                PlayerManager.getInstance().setProgressUpdates(true);
            } else if (!PlaylistQueue.getInstance().getCurrentFile().isChecked()
                    && (progress < PlayerManager.getInstance().getSecondaryProgress() || !PlayerManager.forceProgressReset)) {
                player.seekTo(progress);
                lastSeekPosition = progress;
                PlayerManager.getInstance().setProgressUpdates(true);
            } else {
                PlayerManager.getInstance().setProgressUpdates(true);
            }
        }
    }

    public boolean isTracking() {
        return tracking;
    }

}
