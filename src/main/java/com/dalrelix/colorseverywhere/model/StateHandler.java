/*
 * A Handler that also stores one int state, read and written through plain accessors.
 */
package com.dalrelix.colorseverywhere.model;

import android.os.Handler;

public class StateHandler extends Handler {
    private int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
