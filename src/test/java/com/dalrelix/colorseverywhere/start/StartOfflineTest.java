package com.dalrelix.colorseverywhere.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.GuiManager;

import org.junit.Test;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

public class StartOfflineTest extends AppTestCase {

    @Test
    public void withTheServerDownTheStartShowsTheTabsAndNeverCallsTheFixedIp() throws Exception {
        // Copy-on-write list, because select can run on the app's network threads while the test
        // thread iterates over the list.
        List<URI> requested = new CopyOnWriteArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                requested.add(uri);
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Stopped before startApp, so no request the app makes during start-up gets an answer.
        StandInServer.stop();

        MainActivity activity = startApp();
        // Waits for the request to the loopback fallback, then idles before the view checks are
        // made.
        waitUntil(() -> requested.contains(URI.create("http://127.0.0.1/")));
        idle();
        assertEquals(4, GuiManager.getInstance().getTabLayout().getTabCount());
        assertTrue(activity.findViewById(R.id.pager).isShown());
        assertFalse(activity.isFinishing());
        // The URI is the assertion message, so a failure names the request that went to the fixed
        // IP.
        for (URI uri : requested) {
            assertFalse(uri.toString(), uri.toString().contains("203.0.113.10"));
        }
    }
}
