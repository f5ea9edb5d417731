/*
 * Drives the ad flow of the running app under Robolectric, with ad settings written into the
 * config that StandInServer.appConfig returns. It starts the app twice, so banners come first from
 * the server's order and then from restored settings followed by the server's config. Each SDK's
 * requests are read back from ShadowLog through requests and bannerRequests, and an index mark
 * limits each phase to what happened after it. toggleAdsInMenu switches ads off and on through the
 * menu, and exit presses back until the exit dialog shows. The phases share one activity, and each
 * relies on the log only growing.
 */
package com.dalrelix.colorseverywhere.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.google.gson.JsonObject;
import com.smaato.sdk.banner.widget.BannerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

public class AdsTest extends AppTestCase {

    @Test
    public void bannersRotateEventAdsCountUpAndTheExitAdRunsOnlyWhileAdsAreOn() throws Exception {
        JsonObject config = StandInServer.appConfig();
        config.addProperty("playStoreFlag", "0");
        config.addProperty("adsOrderL", 1);
        config.getAsJsonArray("adsOrderList").get(0).getAsJsonObject().addProperty("flag", "1");
        for (String flag : new String[] {"adsFlagA", "adsFlagB", "adsFlagC"}) {
            config.addProperty(flag, "1"); // used while the country is not known yet
        }
        config.addProperty("interstitialOrder", "Miwx"); // 2,1: Smaato, then Millennial
        config.addProperty("exitOrder", "NCw4LDM="); // 4 (nothing to show), 8 (unknown), 3 (Smaato)
        startApp();
        // Both conditions are needed: the assertion below reads the first banner request, and it
        // must come after store mode is off.
        waitUntil(() -> !ServerManager.isPlayStoreMode() && !bannerRequests(0).isEmpty());
        assertEquals("[MMSDK inline]", bannerRequests(0).toString()); // the server's order 1,2
        // Closing the first run makes the second startApp begin from the settings the first run
        // kept, which is why it shows three banner requests.
        controller.pause().stop().destroy();
        MainActivity activity = startApp();
        waitUntil(() -> bannerRequests(0).size() == 3); // restored settings, then the server's config
        assertEquals("[MMSDK inline, SmaatoSdk banner, MMSDK inline]", bannerRequests(0).toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View lyrics = activity.findViewById(R.id.player_button_lyrics);

        // With ads turned off, two lyrics clicks and an exit must reach no SDK at all, yet exit
        // still kills the process.
        toggleAdsInMenu(activity);
        // mark is the count of all SDK requests so far, so requests(mark) holds only this phase's
        // requests.
        int mark = requests(0).size();
        lyrics.performClick();
        lyrics.performClick();
        exit(activity);
        assertEquals("[]", requests(mark).toString());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Ten seconds of main-looper time gives any scheduled banner refresh a chance to run, so
        // an empty list shows none is scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("[]", bannerRequests(mark).toString());

        mark = requests(0).size();
        toggleAdsInMenu(activity);
        assertTrue(((FrameLayout) activity.findViewById(R.id.adFrame)).getChildAt(0) instanceof BannerView);
        lyrics.performClick();
        assertEquals("[SmaatoSdk banner]", requests(mark).toString());
        lyrics.performClick();
        // Only the second lyrics click brings interstitials, one from each SDK with SmaatoSdk
        // first.
        assertEquals("[SmaatoSdk banner, SmaatoSdk interstitial, MMSDK interstitial]", requests(mark).toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After the wait the banner list has moved from the Smaato banner to an MMSDK inline one.
        assertEquals("[SmaatoSdk banner, MMSDK inline]", bannerRequests(mark).toString());

        // Without clearing, the wasKilled check at the end would still see the kill from the first
        // exit.
        ShadowProcess.clearKilledProcesses();
        mark = requests(0).size();
        exit(activity);
        // With ads on, exit asks for exactly one interstitial, so the exit order entries before
        // Smaato add no request.
        assertEquals("[SmaatoSdk interstitial]", requests(mark).toString());
        idle();
        assertTrue(activity.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
    }

    private static void toggleAdsInMenu(MainActivity activity) throws Exception {
        // Calls the menu handler directly with the disable-ads item, then idles so the switch is
        // applied before the caller counts requests.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.settings_action_disable_ads));
        idle();
    }

    /** Back until the exit dialog shows, then "exit". */
    private static void exit(MainActivity activity) throws Exception {
        // The reset makes the loop wait for a dialog shown by this exit and not one left from an
        // earlier phase.
        ShadowAlertDialog.reset();
        while (ShadowAlertDialog.getLatestAlertDialog() == null) {
            activity.onBackPressed();
            idle();
        }
        // Item index 1 is the dialog's second entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    }

    /** The ad requests that reached the SDK stand-ins from the given one on, in order: "<sdk> <kind>". */
    private static List<String> requests(int from) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the three SDK tags count, and each kind is the message's first word, so "MMSDK"
            // with message "inline ..." becomes "MMSDK inline". A message without a space makes
            // substring(0, -1) throw.
            if (item.tag.equals("MMSDK") || item.tag.equals("SmaatoSdk") || item.tag.equals("AppLovinSdk")) {
                out.add(item.tag + " " + item.msg.substring(0, item.msg.indexOf(' ')));
            }
        }
        // A from larger than the number of requests makes subList throw.
        return out.subList(from, out.size());
    }

    private static List<String> bannerRequests(int from) {
        // Filtering a new copy leaves the subList view untouched; the same mark as requests
        // applies, since marks count every request kind.
        List<String> out = new ArrayList<>(requests(from));
        out.removeIf(request -> request.endsWith("interstitial"));
        return out;
    }
}
