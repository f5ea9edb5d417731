/*
 * Receives focus gains and losses from AudioFocusHelper; canDuck marks a lowered-volume loss.
 */
package com.dalrelix.colorseverywhere.mediasession;

public interface AudioFocusListener {
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
