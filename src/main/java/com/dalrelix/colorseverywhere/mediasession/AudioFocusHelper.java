/*
 * Wraps the system AudioManager to request and abandon music-stream audio focus, and turns
 * platform focus-change codes into AudioFocusListener calls. requestFocus registers this object as
 * the change listener, so later changes arrive in onAudioFocusChange.
 */
package com.dalrelix.colorseverywhere.mediasession;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private AudioManager audioManager;
    private AudioFocusListener listener;

    public AudioFocusHelper(Context ctx, AudioFocusListener theListener) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        listener = theListener;
    }

    /** Requests audio focus. Returns whether request was successful or not. */
    public boolean requestFocus() {
        // Asks for lasting gain on STREAM_MUSIC; any result other than AUDIOFOCUS_REQUEST_GRANTED
        // yields false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Abandons audio focus. Returns whether request was successful or not. */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (listener == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;
            // Permanent and transient losses both report canDuck false; codes with no case here
            // are ignored.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLost(true);
                break;
        }
    }
}
