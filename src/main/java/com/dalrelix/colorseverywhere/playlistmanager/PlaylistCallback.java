/*
 * Receives a PlaylistResult through its single onSelect method.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

public interface PlaylistCallback {
    public void onSelect(PlaylistResult result);
}
