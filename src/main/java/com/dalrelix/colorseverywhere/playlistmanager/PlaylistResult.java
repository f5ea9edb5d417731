/*
 * Two-valued outcome, OK or FAILED, for playlist operations.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

public enum PlaylistResult {
	OK,
	FAILED
}
