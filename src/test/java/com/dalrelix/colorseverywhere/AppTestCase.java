package com.dalrelix.colorseverywhere;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrelix.colorseverywhere.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Runs the app as its users do: the stand-in server answers the outside hosts (stubs/hosts points
 * them at this machine) and MainActivity is started by Robolectric, its host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<MainActivity> controller;

    @Before
    public void startStandIn() throws Exception {
        StandInServer.start();
    }

    @After
    public void stopStandIn() {
        StandInServer.stop();
    }

    /** Starts the app from its launcher activity and lets the start-up requests answer. */
    protected MainActivity startApp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Runs what is queued on the main looper, where the app's background work answers. */
    protected static void idle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
