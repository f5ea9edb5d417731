/*
 * Callbacks for a gesture's lifecycle: start, then moves, scrolls and flings carrying the event, a
 * distance and whether it is horizontal, then end, cancel or reset.
 */
package com.dalrelix.colorseverywhere.listener;

import android.view.MotionEvent;

public interface GestureListener {

    void onGestureCancel();

    void onGestureMove(MotionEvent e, float distance, boolean horizontal);

    void onGestureScroll(MotionEvent e, float distance, boolean horizontal);

    void onGestureFling(MotionEvent e, float distance, boolean horizontal);

    void onGestureEnd();

    void onGestureReset();

    void onGestureStart();
}
