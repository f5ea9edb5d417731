/*
 * Callbacks told when playback starts and when it stops.
 */
package com.dalrelix.colorseverywhere.listener;

public interface PlaybackListener {
    void onPlay();
    void onStop();
}
