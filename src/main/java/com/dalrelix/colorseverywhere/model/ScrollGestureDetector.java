/*
 * Reports mostly vertical scroll gestures to a GestureListener, using the same step tracking as
 * the player detector. onDown sets the scrolling flag, and the first onScroll then resets the
 * origin and totals from the down event. Each later call measures the movement since the previous
 * one. Steps that are more horizontal than vertical are dropped.
 */
package com.dalrelix.colorseverywhere.model;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.dalrelix.colorseverywhere.listener.GestureListener;

public class ScrollGestureDetector extends
		GestureDetector.SimpleOnGestureListener {

	GestureListener listener;
	private static final int SWIPE_THRESHOLD = 0;

	private final int minFlingVelocity;
	float downX = 0;
	float downY = 0;
	float totalDx = 0;
	float totalDy = 0;

	boolean scrolling = false;

	public ScrollGestureDetector(GestureListener listener,
			ViewConfiguration configuration) {
		super();
		this.listener = listener;
		this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	@Override
	public boolean onDown(MotionEvent ev) {
		scrolling = true;
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		if (scrolling) {
			downX = e1.getX();
			downY = e1.getY();
			totalDx = totalDy = 0;
		}

		float curX = e2.getX();
		float curY = e2.getY();
		// totalDx/totalDy hold the sum of the earlier steps, so subtracting them together with the
		// origin leaves only the movement since the last call.
		float deltaX = curX - totalDx - downX;
		float deltaY = curY - totalDy - downY;
		Log.i("ON_SCROLL_DELTA_X", "DELTAX : " + deltaX);
		totalDx += deltaX;
		totalDy += deltaY;
		if (Math.abs(deltaX) > Math.abs(deltaY)) {
			// horizontal scrolling is not reported
		} else {
			// Any vertical step above zero is sent with the total vertical distance, and the
			// scrolling argument is true only on the first step of a gesture.
			if (Math.abs(deltaY) > SWIPE_THRESHOLD) {
				if (listener != null) {

					listener.onGestureScroll(e2, totalDy, scrolling);
				}
			}
		}
		// Cleared after the first step so that the origin stays fixed for the rest of the gesture.
		scrolling = false;

		return false;
	}
}
