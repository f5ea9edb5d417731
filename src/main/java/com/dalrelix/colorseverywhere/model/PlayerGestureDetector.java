/*
 * Turns touches on the player into player actions and GestureListener callbacks. Taps act on the
 * PlayerManager and GuiManager singletons, and what they do depends on the current screen
 * orientation. Scrolls are measured step by step against a gesture origin kept in fields. onDown
 * marks the start of a gesture, and the first onScroll after it resets the origin and the running
 * totals. Flings compare the down and end points with the scaled minimum fling velocity and raise
 * one of four listener callbacks.
 */
package com.dalrelix.colorseverywhere.model;

import android.content.res.Configuration;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalrelix.colorseverywhere.listener.GestureListener;
import com.dalrelix.colorseverywhere.login.AnalyticsManager;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

public class PlayerGestureDetector extends
		GestureDetector.SimpleOnGestureListener {

	GestureListener listener;
	/**
	 * Compared with a strict greater-than, so any horizontal movement above zero pixels counts.
	 */
	private static final int SWIPE_THRESHOLD = 0;
	private static final int SWIPE_VERTICAL_THRESHOLD = 10;

	private final int minFlingVelocity;
	boolean verticalHandled = false;
	/**
	 * downX/downY hold where the gesture began, and totalDx/totalDy hold the sum of the steps
	 * already reported, so each onScroll can work out the movement since the previous call.
	 */
	float downX = 0;
	float downY = 0;
	float totalDx = 0;
	float totalDy = 0;

	/**
	 * True from onDown until the end of the first onScroll, and passed to the listener so it can
	 * tell the first move of a gesture from later ones.
	 */
	boolean started = false;

	public PlayerGestureDetector(GestureListener listener,
			ViewConfiguration configuration) {
		super();
		this.listener = listener;
		// A density-scaled pixels-per-second value; flings whose velocity on the chosen axis does
		// not exceed it are ignored.
		this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	@Override
	public boolean onDown(MotionEvent ev) {
		started = true;
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// In Play Store mode a double tap does nothing, but it is still reported as handled.
		if (!ServerManager.isPlayStoreMode()) {
			switch (GuiManager.getInstance().getActivity().getResources()
					.getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				AnalyticsManager.instance.eventCustom("double_tap_on_video");
				PlayerManager.getInstance().toggleZoom(true, true);
				PlayerManager.getInstance().updateZoomButton();
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				PlayerManager.getInstance().toggleExpanded(true);
				break;
			default:
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// In landscape the controls toggle only in expanded full screen, based on whether the
		// landscape layout is GONE; in portrait the list scrolls to the current file and the title
		// toggles.
		switch (GuiManager.getInstance().getActivity().getResources()
				.getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (GuiManager.getInstance().isExpandedFullScreen()) {
				if (PlayerManager.getInstance().getLandscapeMainLayout()
						.getVisibility() == View.GONE) {
					PlayerManager.getInstance().showControls();
				} else {
					PlayerManager.getInstance().hideControls();
				}
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			PlayerManager.getInstance().scrollToCurrentFile();
			if (!PlayerManager.getInstance().isTitleVisible()) {
				PlayerManager.getInstance().showTitle(false);
			} else {
				PlayerManager.getInstance().hideTitle();
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		// On the first scroll of a gesture, e1 is the down event, so the origin moves there and
		// the totals restart from zero.
		if (started) {
			verticalHandled = false;
			downX = e1.getX();
			downY = e1.getY();
			totalDx = totalDy = 0;
		}

		float curX = e2.getX();
		float curY = e2.getY();
		// Example: down at x=100, first step at x=130 gives deltaX=30 and totalDx=30; the next
		// step at x=145 gives 145-30-100=15 and totalDx=45, which is the distance from the origin.
		float deltaX = curX - totalDx - downX;
		float deltaY = curY - totalDy - downY;
		Log.i("ON_SCROLL_DELTA_X", "DELTAX : " + deltaX);
		Log.i("ON_SCROLL_DELTA_Y", "DELTAY : " + deltaY);
		totalDx += deltaX;
		totalDy += deltaY;
		// once a vertical scroll was reported, the gesture stays vertical
		if (Math.abs(deltaX) > Math.abs(deltaY) && !verticalHandled) {
			// Horizontal steps report the total horizontal distance through onGestureMove.
			if (Math.abs(deltaX) > SWIPE_THRESHOLD) {
				if (listener != null) {
					listener.onGestureMove(e2, totalDx, started);
				}
				if (deltaX > 0) {
					Log.i("ON_SCROLL", "Slide right");
				} else {
					Log.i("ON_SCROLL", "Slide left");
				}
			}
		} else {
			// A vertical step must exceed 10 pixels; it is reported through onGestureFling with
			// the total vertical distance, and the flag is set only when a listener exists.
			if (Math.abs(deltaY) > SWIPE_VERTICAL_THRESHOLD) {
				if (listener != null) {
					verticalHandled = true;
					listener.onGestureFling(e2, totalDy, started);
				}
				if (deltaY > 0) {
					Log.i("ON_SCROLL", "Slide down");
				} else {
					Log.i("ON_SCROLL", "Slide up");
				}
			}
		}
		// Cleared so that later scrolls in the same gesture keep the origin and totals.
		started = false;
		
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		Log.i("ON_FLING", "Fling");
		boolean result;
		try {
			float diffY = e2.getY() - e1.getY();
			float diffX = e2.getX() - e1.getX();
			// The larger displacement picks the axis: right calls onGestureStart, left
			// onGestureEnd, down onGestureCancel and up onGestureReset. Any exception is logged
			// and false is returned.
			if (Math.abs(diffX) > Math.abs(diffY)) {
				if (Math.abs(diffX) > SWIPE_THRESHOLD
						&& Math.abs(velocityX) > minFlingVelocity) {
					if (diffX > 0) {
						listener.onGestureStart();
					} else {
						listener.onGestureEnd();
					}
				}
			} else if (Math.abs(diffY) > SWIPE_THRESHOLD
					&& Math.abs(velocityY) > minFlingVelocity) {
				if (diffY > 0) {
					listener.onGestureCancel();
				} else {
					listener.onGestureReset();
				}
			}
			result = true;
		} catch (Exception exception) {
			ErrorLogger.log(exception);
			result = false;
		}
		return result;
	}
}
