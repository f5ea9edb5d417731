/*
 * Callbacks that report a chosen position and decide whether two positions may swap.
 */
package com.dalrelix.colorseverywhere.listener;

public interface PositionListener {
    void onPositionSelected(int position);

    boolean canSwap(int position1, int position2);
}
