package com.dalrelix.colorseverywhere.model;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Answers true for a single tap only, so a detector using it reports taps and nothing else.
 */
public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }
}
