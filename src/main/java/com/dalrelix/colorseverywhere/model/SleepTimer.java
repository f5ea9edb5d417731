/*
 * A countdown shared through getInstance that pauses playback when it runs out. startTimer parses
 * a minute count, replaces any running CountDownTimer with one that ticks each second, and reports
 * start, ticks and finish to a single optional callback. active tells callers whether a countdown
 * is running and is cleared by cancel, by finishing, or by a negative count.
 */
package com.dalrelix.colorseverywhere.model;

import android.os.CountDownTimer;

import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.TimeUtils;

public class SleepTimer {

    private SleepTimerCallback callback;
    private static SleepTimer instance;
    private boolean active;
    private CountDownTimer timer = null;

    public interface SleepTimerCallback {
        void onStarted(String minutes);
        void onTick(int minutesLeft);
        void onFinished();
    }

    /**
     * Created lazily on first call with no locking; the public constructor still allows separate
     * instances.
     */
    public static SleepTimer getInstance() {
        if (instance == null) {
            instance = new SleepTimer();
        }
        return instance;
    }

    public SleepTimer() {
        active = false;
    }

    public boolean startTimer(String minutes) {
        int minInt = 0;
        try {
            // An unparsable string is logged and leaves 0, which returns false below and leaves
            // any running timer alone.
            minInt = Integer.parseInt(minutes);
        } catch (NumberFormatException ex){
            ErrorLogger.logException(ex);
        }

        if (minInt == 0){
            return false;
        }

        if (minInt > 0) {
            if (timer != null) {
                timer.cancel();
            }
            active = true;
            if (callback != null) {
                callback.onStarted(minutes);
            }
            // Minutes become milliseconds in int arithmetic; for example, 30 gives 1800000 ms with
            // a tick every 1000 ms.
            timer = new CountDownTimer(minInt * 60 * 1000, 1000) {
                @Override
                public void onTick(long timeLeft) {
                    if (callback != null) {
                        // Adds one to what millisToMinutes returns for the time left before
                        // passing it on.
                        callback.onTick(TimeUtils.millisToMinutes(timeLeft) + 1);
                    }
                }
                public void onFinish() {
                    try {
                        onTimerFinished();
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }
                }
            }.start();
        } else {
            // A negative count clears active without cancelling a timer that is already running.
            active = false;
        }
        return active;
    }

    public void cancel(){
        // timer is only set by a successful startTimer, so this needs one to have happened first.
        timer.cancel();
        active = false;
    }

    private void onTimerFinished() {
        // Playback is paused before the callback hears of the finish, so a listener sees the
        // player already paused.
        PlayerManager.getInstance().pause();
        timer.cancel();
        active = false;
        if (callback != null) {
            callback.onFinished();
        }
    }

    public boolean isActive() {
        return active;
    }

    public SleepTimerCallback getCallback() {
        return callback;
    }

    public void setCallback(SleepTimerCallback callback) {
        this.callback = callback;
    }
}
