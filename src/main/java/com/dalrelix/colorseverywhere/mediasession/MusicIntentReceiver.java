/*
 * Broadcast receiver for media-button and audio-becoming-noisy intents that forwards them to the
 * PlaybackController of the current MainActivity. It does nothing unless both the activity and its
 * controller exist. Media keys map directly to controller methods. A headset hook click is timed
 * against the one before it: a slow click sends command 512, and quick follow-up clicks start a
 * short timer that asks PlayerManager for the next or previous track. The static click fields
 * belong to this class only.
 */
package com.dalrelix.colorseverywhere.mediasession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.AnalyticsManager;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

public class MusicIntentReceiver extends BroadcastReceiver {

    /**
     * Milliseconds that separate a slow hook click from a quick repeat; also the timer's length.
     */
    final static long CLICK_DELAY = 500;
    static long previousClickTime = 0;
    /**
     * Zero at load, so the first click measures against the epoch and counts as slow.
     */
    static long lastClickTime = 0;
    static long pressCount = 0;



    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {

            MainActivity activity = GuiManager.getInstance().getActivity();

            // Checked first, so even the noisy broadcast is ignored without a controller.
            if(activity == null || activity.getPlaybackController() == null)
                return;

            PlaybackController playbackController = activity.getPlaybackController();

            if (intent.getAction().equals(
                    android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

                Toast.makeText(ctx, "Headphones disconnected.", Toast.LENGTH_SHORT).show();

                if(playbackController != null)
                    playbackController.pause();

            } else if (intent.getAction().equals(
                    android.content.Intent.ACTION_MEDIA_BUTTON)) {

                if(GuiManager.getInstance().getActivity() == null)
                    return;

                KeyEvent event = (KeyEvent) intent.getExtras().get(
                        Intent.EXTRA_KEY_EVENT);

                // Only key-down presses are acted on; the key-up of the same press returns here.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return;

                // A different key ends any run of quick hook clicks.
                if(event.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK)
                    pressCount = 0;

                switch (event.getKeyCode()) {

                    case KeyEvent.KEYCODE_HEADSETHOOK:

                        previousClickTime = lastClickTime;
                        lastClickTime = System.currentTimeMillis();

                        // quick repeated clicks: one more click plays the next track, two more the previous one
                        if (lastClickTime - previousClickTime < CLICK_DELAY) {

                            // Example: clicks at 1000, 1200 and 1450 ms. The first is slow and
                            // sends 512, the second sets pressCount to 1 and starts a 500 ms
                            // timer, and the third sets it to 2. At 1700 ms onFinish sees 2 and
                            // plays the previous track; with only two clicks it sees 1 and plays
                            // the next.
                            pressCount++;

                            if (pressCount == 1) {

                                // Only the first repeat creates a timer, which reads the static
                                // count when it finishes; counts of 3 or more do nothing, and the
                                // count is not cleared here.
                                new CountDownTimer(CLICK_DELAY, 100) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {

                                        if (pressCount == 1) {

                                            AnalyticsManager.instance.eventCustom("headphones_next_pressed");
                                            PlayerManager.getInstance().playNext();

                                        } else if (pressCount == 2) {

                                            AnalyticsManager.instance.eventCustom("headphones_previous_pressed");
                                            PlayerManager.getInstance().playPrevious();
                                        }
                                    }
                                }.start();
                            }
                            // Quick repeats skip the 512 command, so the play state changes only
                            // on the slow click.
                            return;
                        }

                        // A click at least CLICK_DELAY after the previous one clears the count and
                        // goes to the playback controller as command 512L.
                        pressCount = 0;
                        playbackController.handleCommand(512L, PlaylistQueue.getInstance().getCurrentFile());
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                        if(playbackController != null)
                            playbackController.togglePlayPause();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY:

                        if(playbackController != null)
                            playbackController.play();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:

                        if(playbackController != null)
                            playbackController.pause();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_STOP:

                        if(playbackController != null)
                            playbackController.stop();
                        break;


                    case KeyEvent.KEYCODE_MEDIA_NEXT:

                        if(playbackController != null)
                            playbackController.skipToNext();
                        break;


                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:

                        if(playbackController != null)
                            playbackController.skipToPrevious();
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            // Exceptions, such as a null action or a missing key-event extra, are logged and the
            // broadcast is dropped.
            ErrorLogger.log(ex);
        }
    }

}
