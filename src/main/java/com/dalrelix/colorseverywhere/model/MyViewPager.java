/*
 * Subclasses ViewPager without changing its behaviour; both constructors only pass their arguments
 * to the superclass.
 */
package com.dalrelix.colorseverywhere.model;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The tab pager of the main layout.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    /**
     * XML layout inflation uses this constructor.
     */
    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
