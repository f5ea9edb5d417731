// Stand-in for the outside hosts the app talks to (its own server, the YouTube Data API and pages, Google
// sign-in, search suggestions, iTunes, web search and lyrics sites, image and stream hosts). It is not the
// real services: it answers, on this machine, from the small catalog in stubs/server/catalog.json and from
// what the app changes through the API. The host names reach it through the hosts file stubs/hosts.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts plain http (port 80) and https (port 443, key from the keystore named by the system property
 * "stub.keystore", password "changeit") on 127.0.0.1 and hands each request to the handler of its Host
 * header. {@link #start()} and {@link #stop()} are called by the tests and the launcher; the catalog is read
 * again at every start (system property "stub.catalog", default stubs/server/catalog.json).
 */
public final class StandInServer {

    static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Gson HTML_SAFE = new Gson();

    interface Handler {
        void handle(Req r) throws Exception;
    }

    private static final Map<String, Handler> HOSTS = new HashMap<>();

    static {
        for (String h : new String[] {"appserver.example", "127.0.0.1", "localhost", "app-home.example", "player.example"}) {
            HOSTS.put(h, AppServer::handle);
        }
        for (String h : new String[] {"www.googleapis.com", "youtube.googleapis.com"}) {
            HOSTS.put(h, YouTubeApi::handle);
        }
        for (String h : new String[] {"accounts.google.com", "accounts.youtube.com", "oauth2.googleapis.com"}) {
            HOSTS.put(h, Accounts::handle);
        }
        for (String h : new String[] {"www.youtube.com", "i.ytimg.com"}) {
            HOSTS.put(h, YouTubeSite::handle);
        }
        for (String h : new String[] {"suggestqueries.google.com", "itunes.apple.com", "is1-ssl.mzstatic.com",
                "www.google.co.il", "www.bing.com", "lyrics.example", "songtexts.example"}) {
            HOSTS.put(h, WebHosts::handle);
        }
    }

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static Catalog catalog;

    private StandInServer() {
    }

    public static synchronized void start() throws IOException {
        start(80, 443);
    }

    public static synchronized void start(int httpPort, int httpsPort) throws IOException {
        if (http != null) {
            return;
        }
        catalog = Catalog.load(Paths.get(System.getProperty("stub.catalog", "stubs/server/catalog.json")));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", StandInServer::dispatch);
        http.setExecutor(pool);
        http.start();
        String keystore = System.getProperty("stub.keystore");
        if (keystore != null) {
            try (InputStream in = new FileInputStream(keystore)) {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(in, "changeit".toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, "changeit".toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", StandInServer::dispatch);
                https.setExecutor(pool);
                https.start();
            } catch (Exception e) {
                stop();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
        http = null;
        https = null;
        pool = null;
    }

    public static synchronized boolean isRunning() {
        return http != null;
    }

    /** The catalog and state of the running server (its appConfig object may be changed by a test). */
    public static Catalog catalog() {
        return catalog;
    }

    /** The app config the app server hands out; changes apply to the next request. */
    public static JsonObject appConfig() {
        return catalog.appConfig;
    }

    /** Makes every access token issued so far expired, so the next account call is answered 401. */
    public static void expireAccessTokens() {
        synchronized (catalog) {
            catalog.accessTokens.replaceAll((token, expiry) -> 0L);
        }
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        try {
            Handler h = HOSTS.get(r.host);
            if (h == null) {
                r.text(404, "text/plain", "Unknown host " + r.host);
            } else {
                h.handle(r);
            }
        } catch (YouTubeApi.ApiError e) {
            r.json(e.status, e.body());
        } catch (Exception e) {
            if (!r.sent) {
                r.text(500, "text/plain", String.valueOf(e));
            }
        } finally {
            ex.close();
        }
    }

    /** One request: its host, path, parameters (query and form body) and the answer helpers. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String host;
        final String path;
        final String body;
        final Map<String, String> params = new LinkedHashMap<>();
        boolean sent;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase();
            host = h.contains(":") ? h.substring(0, h.lastIndexOf(':')) : h;
            path = ex.getRequestURI().getRawPath() == null ? "/" : ex.getRequestURI().getRawPath();
            parseParams(ex.getRequestURI().getRawQuery());
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseParams(body);
            }
        }

        private void parseParams(String raw) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(k), decode(v));
            }
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        String param(String name) {
            return params.get(name);
        }

        String param(String name, String def) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The request body as a JSON object, or null when it is not one. */
        JsonObject jsonBody() {
            try {
                JsonElement e = JsonParser.parseString(body);
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (Exception e) {
                return null;
            }
        }

        void send(int status, String type, byte[] data) throws IOException {
            sent = true;
            if (type != null) {
                ex.getResponseHeaders().set("Content-Type", type);
            }
            ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            boolean noBody = data == null || status == 204 || "HEAD".equals(method);
            ex.sendResponseHeaders(status, noBody ? -1 : data.length == 0 ? -1 : data.length);
            if (!noBody && data.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            }
        }

        void text(int status, String type, String s) throws IOException {
            send(status, type + "; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        void html(int status, String s) throws IOException {
            text(status, "text/html", s);
        }

        void json(int status, JsonElement e) throws IOException {
            text(status, "application/json", JSON.toJson(e));
        }

        void empty(int status) throws IOException {
            send(status, null, null);
        }

        void redirect(String location) throws IOException {
            ex.getResponseHeaders().set("Location", location);
            send(302, "text/html; charset=UTF-8", ("<a href=\"" + location + "\">moved</a>").getBytes(StandardCharsets.UTF_8));
        }

        /** Sends a body of the given length written by the writer (for large generated files). */
        void stream(String type, long length, StreamWriter writer) throws IOException {
            sent = true;
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            if ("HEAD".equals(method)) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
                ex.sendResponseHeaders(200, -1);
                return;
            }
            ex.sendResponseHeaders(200, length);
            try (OutputStream out = ex.getResponseBody()) {
                writer.write(out);
            }
        }
    }

    interface StreamWriter {
        void write(OutputStream out) throws IOException;
    }

    /** A plain HTML page. */
    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    /** A JSON data block inside a page, read by the scripts the app server hands out. */
    static String island(String id, JsonElement data) {
        return "<script type=\"application/json\" id=\"" + id + "\">" + HTML_SAFE.toJson(data) + "</script>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Builds a JSON object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) {
                o.add((String) kv[i], toJson(v));
            }
        }
        return o;
    }

    static JsonArray arr(Iterable<?> values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            a.add(toJson(v));
        }
        return a;
    }

    static JsonElement toJson(Object v) {
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        if (v instanceof Iterable) {
            return arr((Iterable<?>) v);
        }
        return JSON.toJsonTree(v);
    }
}
