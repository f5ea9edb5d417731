/*
 * Checks that the shared HttpClient fetches an HTML page synchronously with a caller-chosen
 * User-Agent, and that its two callback requests parse a JSON app config and an XML version
 * document. A local MockWebServer serves all three. Its dispatcher answers by exact path and gives
 * 404 for anything else. startServer starts the server before writing its URL into the system
 * property, because the port is only known after start. await turns each callback call into a
 * blocking return by pumping Robolectric's main looper until a result arrives.
 */
package com.dalrelix.colorseverywhere.networking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrelix.colorseverywhere.login.UrlBuilder;
import com.dalrelix.colorseverywhere.networking.response.AppConfigResponse;
import com.dalrelix.colorseverywhere.networking.response.LyricsFinderVersionResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stopServer
     * shuts down.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/page.html":
                        // The request's User-Agent is echoed into the body, so the page assertion
                        // also proves the header was sent.
                        return new MockResponse().setBody("<html>" + request.getHeader("User-Agent") + "</html>");
                    case "/tfsandroidapps/playstore/playtube39.json":
                        return new MockResponse().setBody("{\"playStoreFlag\":\"0\",\"v3SearchKey\":\"k1\",\"minVersionCode\":7,"
                                + "\"adsOrderList\":[{\"country\":\"de\",\"order\":\"MSwy\",\"flag\":\"1\"}]}");
                    case "/tfsiphoneapps/LyricsFinderLocalService/versionv2.xml":
                        return new MockResponse().setBody("<lyricsfinder><link>http://x/sites.xml</link><version>3</version></lyricsfinder>");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        // The app server's fallback base (the setting for the fixed IP) points at this server.
        System.setProperty("appserver.ip.url", server.url("/").toString().replaceAll("/$", ""));
        UrlBuilder.setUrlMode(1);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void fetchesPageConfigAndXmlFromTheServer() throws Exception {
        HttpClient client = HttpClient.getInstance();
        // The expected body "<html>ua-1</html>" can only come back if "ua-1" went out as the
        // User-Agent.
        assertEquals("<html>ua-1</html>", client.fetchHtmlSync(server.url("/page.html").toString(), "ua-1"));

        // The method reference is taken as a Consumer of Callback, and T is inferred from the
        // assignment as AppConfigResponse.
        AppConfigResponse config = await(client::request);
        assertEquals("0", config.getPlayStoreFlag());
        assertEquals("k1", config.getV3SearchKey());
        assertEquals(7, config.getMinVersionCode());
        assertEquals("de", config.getAdsOrderList().get(0).getCountry());

        LyricsFinderVersionResponse version = await(client::requestLyricsFinderVersion);
        assertEquals("http://x/sites.xml", version.getLink());
        // The version is read as the string "3" from the XML element, not as a number.
        assertEquals("3", version.getVersion());
    }

    /**
     * Runs a callback-taking call and waits up to 10 s of wall time. It returns the body, or
     * throws AssertionError carrying a failure or a callback delivered off the main thread.
     */
    private static <T> T await(java.util.function.Consumer<Callback<T>> call) throws Exception {
        // One slot holds either the body or a Throwable, written by the callback and read by this
        // thread. A null body leaves it null, so the loop waits out the deadline and null is
        // returned.
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                // A callback that runs off the main looper is stored as an exception, so the test
                // fails instead of passing.
                boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
                result.set(onMainThread ? response.body() : new IllegalStateException("callback off the main thread"));
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                result.set(t);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper only run when Robolectric idles it. The 20 ms
            // sleep gives the network thread time to answer between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        @SuppressWarnings("unchecked") T body = (T) result.get();
        return body;
    }
}
