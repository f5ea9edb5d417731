/*
 * Loops a CircularProgressBar animation. startProgress fills the ring from 0 to 100 over the given
 * number of milliseconds and posts a Runnable that does the same again after that delay, until
 * stopProgress removes the pending Runnable.
 */
package com.dalrelix.colorseverywhere.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

public class CircularProgressBarUpdate extends CircularProgressBar {
    Handler handler;
    Runnable updateRunnable;
    boolean updating = false;

    public CircularProgressBarUpdate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startProgress(int interval) {
        updating = true;
        scheduleProgress(interval);
    }

    // Restarts the progress animation and reschedules itself after each interval
    private void scheduleProgress(final int progress) {
        if (updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
        }

        updateRunnable = new Runnable() {
            @Override
            public void run() {
                scheduleProgress(progress);
            }
        };

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        handler = new Handler();
        handler.postDelayed(updateRunnable, progress);

        setProgress(0f);
        setProgressWithAnimation(100f, progress);
    }

    /**
     * Only cancels the next restart; an animation already running is left to finish.
     */
    public void stopProgress() {
        if (updateRunnable != null) {
            updating = false;
            handler.removeCallbacks(updateRunnable);
            updateRunnable = null;
        }
    }

}
