package com.dalrelix.colorseverywhere.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * A check box that ignores touch, so a tap reaches the row it sits in. Only setChecked changes it.
 */
public class InertCheckBox extends AppCompatCheckBox {

    public InertCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
