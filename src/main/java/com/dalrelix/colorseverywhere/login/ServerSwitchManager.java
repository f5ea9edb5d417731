/*
 * Chooses between two proxy ports by counting playback failures saved in PreferenceStore.
 * recordFailure increments the count until it reaches 2, then sets NEW_SERVER_ON_KEY and enables
 * the alternative player through GuiManager; from then on getProxyPort returns 4010.
 * setOnPreparedFlag records a successful preparation, which stops further counting. The
 * constructor replays the stored state, so the outcome survives restarts, and PreferenceStore must
 * be initialised before the first getInstance call.
 */
package com.dalrelix.colorseverywhere.login;

import com.dalrelix.colorseverywhere.model.StreamProxy;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

public class ServerSwitchManager {
    private boolean onPreparedFlag = false;
    private static final int FAIL_COUNT = 2;
    private int failCount = 0;
    private static ServerSwitchManager instance;

    /**
     * Runs on the first getInstance: with 2 stored failures and no recorded success, it sets the
     * new-server flag again and calls enableAlternativePlayerAuto with false, whereas
     * recordFailure passes true.
     */
    private ServerSwitchManager() {
        try {
            onPreparedFlag = PreferenceStore
                    .getInstance().getBooleanWithDefault(PrefKeys.ON_PREPARED_FLAG, false);
            if (!onPreparedFlag) {
                failCount = PreferenceStore.getInstance().getIntWithDefault(
                        PrefKeys.FAIL_COUNT_FLAG, 0);
                if (failCount >= FAIL_COUNT) {
                    PreferenceStore.getInstance().putBoolean2(
                            PrefKeys.NEW_SERVER_ON_KEY, true);
                    GuiManager.getInstance().enableAlternativePlayerAuto(false);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public static ServerSwitchManager getInstance() {
        if (instance == null)
            instance = new ServerSwitchManager();
        return instance;
    }

    public boolean isNewServerOn() {
        try {
            return PreferenceStore.getInstance().getBooleanWithDefault(
                    PrefKeys.NEW_SERVER_ON_KEY, false);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return false;
        }
    }

    public int getProxyPort() {
        try {
            if (isNewServerOn()) {
                return 4010;
            } else {
                return StreamProxy.SERVER_PORT;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return StreamProxy.SERVER_PORT;
        }
    }

    public void startConnection() {
        try {
            // One proxy serves both servers: it binds the port that getProxyPort gives.
            StreamProxy.getInstance().start();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public void stopConnection() {
        try {
            StreamProxy.getInstance().stop();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Example from a clean state: the first call stores 1 and returns; the second stores 2,
     * reaches FAIL_COUNT and switches. Later calls return at the guard, so the count stays at 2.
     */
    public void recordFailure() {
        try {
            if (onPreparedFlag || isNewServerOn())
                return;
            failCount++;
            PreferenceStore.getInstance().putInt2(
                    PrefKeys.FAIL_COUNT_FLAG, failCount);
            if (failCount >= FAIL_COUNT) {
                PreferenceStore.getInstance().putBoolean2(
                        PrefKeys.NEW_SERVER_ON_KEY, true);
                GuiManager.getInstance().enableAlternativePlayerAuto(true);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public void setOnPreparedFlag(boolean onPreparedFlag) {

        // Only the first call takes effect: once the flag is true or the new server is on, any
        // later value, true or false, is ignored.
        if (this.onPreparedFlag || isNewServerOn())
            return;
        try {
            this.onPreparedFlag = onPreparedFlag;
            PreferenceStore.getInstance().putBoolean2(
                    PrefKeys.ON_PREPARED_FLAG, this.onPreparedFlag);

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Clears the counter and the success flag both in memory and in storage, but leaves
     * NEW_SERVER_ON_KEY untouched, so an install that has switched keeps using the new port.
     */
    public void reset() {
        onPreparedFlag = false;
        failCount = 0;
        PreferenceStore.getInstance().putBoolean2(
                PrefKeys.ON_PREPARED_FLAG, onPreparedFlag);
        PreferenceStore.getInstance().putInt2(
                PrefKeys.FAIL_COUNT_FLAG, failCount);
    }
}
