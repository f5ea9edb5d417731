// Stand-in for the app's own server (appserver.example, and 127.0.0.1 for its IP fallback), its home page
// (app-home.example) and the player page host (player.example); not the real services. The config files
// are built from the catalog; the scripts they carry are plain ones written for the stand-in's own pages.
package standin;

import static standin.Catalog.base64;
import static standin.StandInServer.obj;
import static standin.StandInServer.page;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Catalog.Playlist;
import standin.StandInServer.Req;

final class AppServer {

    private AppServer() {
    }

    /** Shared by the page scripts: the JSON block of a page, and a page handed over as Base64 (URL-encoded or not). */
    private static final String HELPERS = """
            function island(h, id) {
              var re = /<script type="application\\/json" id="([^"]*)">([\\s\\S]*?)<\\/script>/g, m;
              while ((m = re.exec(h)) !== null) { if (m[1] === id) { return m[2]; } }
              return '';
            }
            function page(s, urlEncoded) {
              var h = atob(s);
              try { h = decodeURIComponent(urlEncoded ? h : escape(h)); } catch (e) {}
              return h;
            }
            """;

    /** htmlsearchv2.txt "html": the search, related, mix, trending and inner playlist page readers. */
    private static final String SEARCH_SCRIPT = HELPERS + """
            function youtubesearch(s, tag) { jsInterface.FinishSearch(island(page(s, true), 'standin-data'), tag); }
            function youtubesearchchannels(s, tag) { jsInterface.FinishSearch(island(page(s, true), 'standin-data'), tag); }
            function youtubesearchplaylists(s, tag) { jsInterface.FinishSearch(island(page(s, true), 'standin-data'), tag); }
            function parseRelated(s) { jsInterface.FinishRelatedSearch(island(page(s, true), 'standin-related')); }
            function parsePlaylistMixSearch(s) { jsInterface.FinishPlaylistMixSearch(island(page(s, true), 'standin-mix')); }
            function parsePlaylistTrending(s) { jsInterface.FinishTrendingSearch(island(page(s, true), 'standin-data')); }
            function parseInnerPlaylist(s, tag) { jsInterface.FinishInnerPlaylist(island(page(s, false), 'standin-playlist'), tag); }
            """;

    /** loginjs.txt "html": reads the signed-in web pages for the Google login type. */
    private static final String LOGIN_SCRIPT = HELPERS + """
            function fetchPlaylistNames(s) { jsInterface.fetchPlaylistNames(island(page(s, true), 'standin-account-playlists')); }
            function fetchYouTubeVideoForPlaylist(s, name, id) { jsInterface.fetchYouTubeVideoForPlaylist(island(page(s, true), 'standin-playlist-videos')); }
            function fetchSubscriptionsChannels(s) { jsInterface.fetchSubscriptionsChannels(island(page(s, true), 'standin-channels')); }
            """;

    /** localjs.json "config": the WebView extractor; it loads the watch page and picks the stream of the format. */
    private static final String EXTRACT_SCRIPT = HELPERS + """
            function getYouTubeURL(id, tag) {
              jsInterface.downloadPage('https://www.youtube.com/watch?v=' + id, "javascript:gotWatchPage('%s','%s');", tag);
            }
            function gotWatchPage(s, tag) {
              var streams = {};
              try { streams = JSON.parse(island(page(s, false), 'standin-streams')); } catch (e) {}
              var url = streams[tag] || streams['18'];
              if (url) { jsInterface.FinishExtract(url); } else { jsInterface.JSError('No stream of format ' + tag); }
            }
            """;

    /** FullJSV2.json "jsSignatureUrl": the URL script run by YouTubeUrlJsManager. */
    private static final String URL_SCRIPT = HELPERS + """
            function videoId(url) { var m = url.match(/[?&](?:v|video_id)=([^&]+)/); return m ? m[1] : ''; }
            function streamFor(url, cap, idx) {
              var x = new XMLHttpRequest();
              x.onload = function () {
                var streams = {};
                try { streams = JSON.parse(island(x.responseText, 'standin-streams')); } catch (e) {}
                jsUrlInterface.SendUrl(streams[cap] || streams['18'] || '', String(cap), String(idx));
              };
              x.onerror = function () { jsUrlInterface.SendUrl('', String(cap), String(idx)); };
              x.open('GET', 'https://www.youtube.com/watch?v=' + videoId(url), true);
              x.send();
            }
            function getBasicUrl(url, cap, idx) { streamFor(url, cap, idx); }
            function getAdultUrl(url, cap, idx) { streamFor(url, cap, idx); }
            """;

    /** FullJSV2.json "jsSignature": stream URLs of the stand-in carry no cipher. */
    private static final String SIGNATURE_SCRIPT = "function decipher(s) { return s; }";

    /** The player page; %s is the bridge name of the app config. */
    private static final String PLAYER_PAGE = """
            <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
            <style>html, body { margin: 0; height: 100%%; background: #000; } video { width: 100%%; height: 100%%; }</style></head>
            <body><video id="player" playsinline></video><script>
            var bridge = window['%s'];
            var player = document.getElementById('player');
            var itag = '18';
            function state(s) { if (bridge) { bridge.onPlayerStateChanged(s); } }
            function loadVideoAtTime(id, seconds) {
              state(3);
              player.src = 'https://www.youtube.com/videoplayback?v=' + encodeURIComponent(id) + '&itag=' + itag;
              player.currentTime = seconds;
              player.play();
            }
            function seekTo(seconds) { player.currentTime = seconds; }
            function playVideo() { player.play(); }
            function pauseVideo() { player.pause(); }
            function stopVideo() { player.pause(); player.removeAttribute('src'); player.load(); state(5); }
            function setQuality(height, hd) { itag = hd ? '22' : '18'; }
            player.addEventListener('playing', function () { state(1); });
            player.addEventListener('pause', function () { state(2); });
            player.addEventListener('waiting', function () { state(3); });
            player.addEventListener('ended', function () { state(0); });
            player.addEventListener('timeupdate', function () {
              if (bridge) { bridge.onCurrentTimeChanged(Math.floor(player.currentTime), Math.floor(player.duration || 0)); }
            });
            window.addEventListener('load', function () { if (bridge) { bridge.onPlayerReady(); } });
            </script></body></html>
            """;

    private static String script(String js) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script>\n" + js + "</script></head><body></body></html>";
    }

    static void handle(Req r) throws Exception {
        Catalog c = StandInServer.catalog();
        if (r.host.equals("player.example")) {
            if (r.path.equals("/player/player_v2.html")) {
                r.html(200, String.format(PLAYER_PAGE, c.appConfig.get("playerJsInterface").getAsString()));
            } else {
                r.html(404, page("Not Found", "<p>Not Found</p>"));
            }
            return;
        }
        if (r.host.equals("app-home.example")) {
            r.html(200, page("Colors Everywhere", "<h1>Colors Everywhere</h1><p>Music videos, charts, playlists and lyrics.</p>"));
            return;
        }
        JsonObject server = c.server;
        String base = "http://appserver.example";
        String ua = server.get("searchPageUserAgent").getAsString();
        synchronized (c) {
            switch (r.path) {
                case "/tfsandroidapps/playstore/playtube39.json":
                    r.json(200, c.appConfig.deepCopy());
                    return;
                case "/tfsandroidapps/android_init/FullJSV2.json":
                    r.json(200, obj("jsSignature", base64(SIGNATURE_SCRIPT), "jsSignatureUrl", base64(script(URL_SCRIPT)),
                            "youtubeUrl", "https://www.youtube.com/watch?v=%s",
                            "youtubeAdultUrl", "https://www.youtube.com/get_video_info?eurl=https://youtube.googleapis.com/v/%s&hl=en&video_id=%s"));
                    return;
                case "/tfsandroidapps/android_init/localjs.json":
                    r.json(200, obj("config", base64(script(EXTRACT_SCRIPT)), "userAgent", base64(ua)));
                    return;
                case "/tfsandroidapps/playtube/htmlsearchv2.txt":
                    r.text(200, "text/plain", StandInServer.JSON.toJson(obj(
                            "videourl", "https://www.youtube.com/results?search_query=%s",
                            "videourlviewcount", "https://www.youtube.com/results?search_query=%s&search_type=videos&search_sort=video_view_count",
                            "videourlpublished", "https://www.youtube.com/results?search_sort=video_date_uploaded&search_query=%s&search_type=videos",
                            "channelurl", "https://www.youtube.com/results?filters=channel&search_query=%s",
                            "playlisturl", "https://www.youtube.com/results?filters=playlist&search_query=%s",
                            "innerplaylisturl", "https://www.youtube.com/watch?v=%s&list=%s",
                            "relatedurl", "https://www.youtube.com/watch?v=%s",
                            "mixplaylisturl", "https://www.youtube.com/results?search_query=%s",
                            "trendingplaylisturl", "https://www.youtube.com/playlist?list=%s",
                            "useragent", base64(ua), "html", base64(script(SEARCH_SCRIPT)))));
                    return;
                case "/tfsandroidapps/playtube/loginjs.txt":
                    r.text(200, "text/plain", StandInServer.JSON.toJson(obj(
                            "url_redirect", "https://accounts.google.com/ServiceLogin?continue=https://www.youtube.com/signin?next=%s&hl=en&passive=true&service=youtube",
                            "login_next", "/", "playlist_next", "https://www.youtube.com/playlist?list=%s", "subscription_next", "https://www.youtube.com/feed/channels",
                            "logout_url", "https://www.youtube.com/logout", "login_start", "https://accounts.google.com/signin/v2/",
                            "login_start_2", "https://accounts.google.com/ServiceLogin", "login_end", "https://accounts.youtube.com/accounts/SetSID?ssdc=1",
                            "text_login", "https://www.youtube.com/", "text_playlist", "https://www.youtube.com/",
                            "text_subscriptions", "https://www.youtube.com/", "text_logout", "https://www.youtube.com/",
                            "useragent", base64(ua), "html", base64(script(LOGIN_SCRIPT)))));
                    return;
                case "/tfsandroidapps/playtube/trendingdata.txt":
                    r.text(200, "text/plain", StandInServer.JSON.toJson(trending(c)));
                    return;
                case "/tfsiphoneapps/LyricsFinderLocalService/versionv2.xml":
                    r.text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lyricsfinder><link>" + base
                            + "/tfsiphoneapps/LyricsFinderLocalService/sitesv2.xml</link><version>" + server.get("lyricsSitesVersion").getAsInt()
                            + "</version><useragent>" + base64(server.get("lyricsUserAgent").getAsString()) + "</useragent></lyricsfinder>");
                    return;
                case "/tfsiphoneapps/LyricsFinderLocalService/sitesv2.xml":
                    r.text(200, "text/xml", sites(server.getAsJsonArray("lyricsSites")));
                    return;
                case "/tfsandroidapps/GetLocationCode/getLocation.aspx":
                    r.text(200, "text/plain", server.get("country").getAsString());
                    return;
                case "/tfsandroidapps/playstore/update/newversion.txt":
                case "/tfsandroidapps/offmarket/update/newversion.txt":
                    r.text(200, "text/plain", String.valueOf(server.get("newVersion").getAsInt()));
                    return;
                default:
                    break;
            }
        }
        if (r.path.startsWith("/tfsandroidapps/") && r.path.endsWith(".apk")) {
            r.send(200, "application/vnd.android.package-archive", apk(r.path, server.get("newVersion").getAsInt()));
        } else {
            r.html(404, page("Not Found", "<p>Not Found</p>"));
        }
    }

    /** The PlaylistCatalog JSON: the trending playlists and each country's top-100 playlist. */
    private static JsonObject trending(Catalog c) {
        JsonArray playlists = new JsonArray();
        for (String id : c.trending.playlists) {
            Playlist p = c.playlist(id);
            playlists.add(obj("playlistId", p.id, "title", p.title, "imageUrl", Catalog.thumb(c.firstVideo(p), "hqdefault")));
        }
        return obj("playlists", playlists, "countries", c.trending.countries);
    }

    /** The lyrics sites file in the format of res/raw/sites (values Base64, as in the catalog). */
    private static String sites(JsonArray list) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<sites>\n");
        for (JsonElement e : list) {
            xml.append("    <site>\n");
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                xml.append("        <").append(f.getKey()).append('>').append(f.getValue().getAsString()).append("</").append(f.getKey()).append(">\n");
            }
            xml.append("    </site>\n");
        }
        return xml.append("</sites>\n").toString();
    }

    /** A small package file (a zip, as an .apk is) for the update and share downloads. */
    private static byte[] apk(String path, int version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The zip holds a single text entry with no AndroidManifest.xml or code, so Android
            // cannot parse or install it as a package, unlike a real .apk.
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            zip.write(("Stand-in package " + path + ", version " + version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
