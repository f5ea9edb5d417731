/*
 * Handles media-session button intents. On the audio-becoming-noisy broadcast it pauses, and it
 * turns media keys into calls on the ControlListener given at construction. A headset hook click
 * is timed against the one before it. A slow click toggles play and pause, while quick follow-up
 * clicks start a short timer that asks PlayerManager for the next or previous track. The click
 * fields are static, so every instance of this class shares them, apart from MusicIntentReceiver's
 * fields of the same names.
 */
package com.dalrelix.colorseverywhere.mediasession;

import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.AnalyticsManager;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

public final class MediaSessionCallback extends MediaSessionCompat.Callback {

    /**
     * A hook click less than this many milliseconds after the previous one counts as a quick
     * repeat; the timer also waits this long.
     */
    final static long CLICK_DELAY = 500;
    static long previousClickTime = 0;
    /**
     * Zero at load, so the first click measures against the epoch and counts as slow.
     */
    static long lastClickTime = 0;
    static long pressCount = 0;

    interface ControlListener {

        void play();

        void pause();

        void stop();

        void skipToNext();

        void skipToPrevious();

        void togglePlayPause();

    }

    /**
     * May be null; each key branch checks it before calling.
     */
    ControlListener controls;


    MediaSessionCallback(ControlListener control)
    {
        this.controls = control;
    }

    @Override
    public boolean onMediaButtonEvent(Intent intent) {
        boolean isDealt = false;

        try
        {

            // The noisy broadcast is reported handled even without an activity, in which case
            // neither the toast nor the pause happens.
            if (intent.getAction().equals(
                    android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

                MainActivity activity = GuiManager.getInstance().getActivity();

                if(activity!=null) {
                    Toast.makeText(activity, "Headphones disconnected", Toast.LENGTH_SHORT).show();

                    if (controls != null)
                        controls.pause();
                }

                isDealt = true;

            } else if (intent.getAction().equals(
                    Intent.ACTION_MEDIA_BUTTON)) {

                if (GuiManager.getInstance().getActivity() == null)
                    return false;

                KeyEvent event = (KeyEvent) intent.getExtras().get(
                        Intent.EXTRA_KEY_EVENT);

                // Key-up and other non-down actions return false, so each press acts once.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                // Any other key ends a run of quick hook clicks.
                if (event.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK)
                    pressCount = 0;

                switch (event.getKeyCode()) {

                    case KeyEvent.KEYCODE_HEADSETHOOK:

                        previousClickTime = lastClickTime;
                        lastClickTime = System.currentTimeMillis();

                        // quick repeated clicks: one more click plays the next track, two more the previous one
                        if (lastClickTime - previousClickTime < CLICK_DELAY) {

                            // Example: clicks at 0, 300 and 600 ms. The first is slow and toggles
                            // playback, the second sets pressCount to 1 and starts the timer, and
                            // the third sets it to 2. At 800 ms onFinish sees 2 and plays the
                            // previous track; with no third click it sees 1 and plays the next.
                            pressCount++;

                            if (pressCount == 1) {

                                // Only the first repeat creates a timer, and it reads the shared
                                // count when it finishes; counts of 3 or more do nothing. The
                                // count is not cleared when it fires.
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
                            // Quick repeats return before the toggle, so the play state changes
                            // only on the slow click.
                            return true;
                        }

                        pressCount = 0;

                        if (controls != null)
                            controls.togglePlayPause();

                        isDealt = true;
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                        if (controls != null)
                            controls.togglePlayPause();

                        isDealt = true;
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY:

                        if (controls != null)
                            controls.play();

                        isDealt = true;
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:

                        if (controls != null)
                            controls.pause();

                        isDealt = true;
                        break;

                    case KeyEvent.KEYCODE_MEDIA_STOP:

                        if (controls != null)
                            controls.stop();

                        isDealt = true;
                        break;


                    case KeyEvent.KEYCODE_MEDIA_NEXT:

                        if (controls != null)
                            controls.skipToNext();

                        isDealt = true;
                        break;


                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:

                        if (controls != null)
                            controls.skipToPrevious();

                        isDealt = true;
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            // Exceptions, such as a null action or a missing key extra, are logged, and isDealt is
            // returned as it stood.
            ErrorLogger.log(ex);
        }



        return isDealt;
    }

    /**
     * These transport callbacks are empty, so requests the session delivers through them change
     * nothing.
     */
    @Override
    public void onSkipToQueueItem(long value) {
    }

    @Override
    public void onPlay() {
    }

    @Override
    public void onSeekTo(long value) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onSkipToNext() {
    }

    @Override
    public void onSkipToPrevious() {
    }

    @Override
    public void onStop() {
    }
}
