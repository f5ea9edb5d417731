// Stand-in for the YouTube web pages, stream files (www.youtube.com) and thumbnails (i.ytimg.com); not the
// real service. Pages carry their data in JSON blocks (StandInServer.island) that the scripts handed out by
// the app server read; streams are generated files of the catalog video's length.
package standin;

import static standin.StandInServer.esc;
import static standin.StandInServer.island;
import static standin.StandInServer.obj;
import static standin.StandInServer.page;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.Catalog.Channel;
import standin.Catalog.Item;
import standin.Catalog.Playlist;
import standin.Catalog.Subscription;
import standin.Catalog.Video;
import standin.StandInServer.Req;

/**
 * Routes each request by host and path: i.ytimg.com requests go to image, and every other path is
 * looked up in the catalog while holding its monitor. Page builders return HTML with a list of
 * links plus JSON islands, and that HTML is sent only after the lock is released. stream,
 * videoInfo and the sign-in and logout redirects answer by themselves and return early, and a path
 * with no case gets a 404 page.
 */
final class YouTubeSite {

    private YouTubeSite() {
    }

    static void handle(Req r) throws Exception {
        if (r.host.equals("i.ytimg.com")) {
            image(r);
            return;
        }
        Catalog c = StandInServer.catalog();
        String html;
        synchronized (c) {
            switch (r.path) {
                case "/results": html = results(r, c); break;
                case "/watch": html = watch(r, c); break;
                case "/playlist": html = playlist(r, c); break;
                case "/": html = home(c); break;
                case "/feed/channels": html = subscriptions(c); break;
                case "/videoplayback": stream(r, c.video(r.param("v", ""))); return;
                case "/get_video_info": videoInfo(r, c.video(r.param("video_id", ""))); return;
                case "/signin": r.redirect(URI.create("https://www.youtube.com/").resolve(r.param("next", "/")).toString()); return;
                case "/logout": r.redirect("https://www.youtube.com/"); return;
                default: html = null;
            }
        }
        if (html == null) {
            r.html(404, page("404 Not Found", "<p>This page isn't available.</p>"));
        } else {
            r.html(200, html);
        }
    }

    // Pages

    private static String results(Req r, Catalog c) {
        String q = r.param("search_query", "");
        String filter = r.param("filters", "");
        JsonArray data = new JsonArray();
        StringBuilder list = new StringBuilder();
        if (filter.equals("channel")) {
            for (Channel ch : c.searchChannels(q)) {
                data.add(obj("id", ch.id, "title", ch.title, "image", Catalog.channelThumbs(ch.id).getAsJsonObject("default").get("url"),
                        "count", String.valueOf(c.channelVideos(ch.id).size())));
                list.append(link("/channel/" + ch.id, ch.title));
            }
        } else if (filter.equals("playlist")) {
            for (Playlist p : c.searchPlaylists(q)) {
                data.add(mixData(c, p));
                list.append(link("/playlist?list=" + p.id, p.title));
            }
        } else {
            String sort = r.param("search_sort", "");
            List<Video> found = c.searchVideos(q, sort.equals("video_view_count") ? "viewCount" : sort.equals("video_date_uploaded") ? "date" : "relevance");
            for (Video v : found) {
                data.add(videoData(v));
                list.append(link("/watch?v=" + v.id, v.title));
            }
        }
        return page(q + " - YouTube", "<ol>" + list + "</ol>" + island("standin-data", data) + island("standin-mix", mix(c, q)));
    }

    /** The playlist a "mix" search for the query opens: a channel's uploads, a video's mix, or the first matching playlist. */
    private static JsonObject mix(Catalog c, String q) {
        Playlist p = c.channel(q) != null ? c.playlist("UU" + q.substring(2)) : c.video(q) != null ? c.playlist("RD" + q) : null;
        if (p == null) {
            List<Playlist> found = c.searchPlaylists(q);
            List<Video> videos = c.searchVideos(q, "relevance");
            p = !found.isEmpty() ? found.get(0) : !videos.isEmpty() ? c.playlist("RD" + videos.get(0).id) : null;
        }
        return p == null ? obj("id", "", "title", "", "image", "", "count", "0", "firstvideo", "") : mixData(c, p);
    }

    private static JsonObject mixData(Catalog c, Playlist p) {
        String first = c.firstVideo(p);
        return obj("id", p.id, "title", p.title, "image", Catalog.thumb(first, "hqdefault"), "count", String.valueOf(p.items.size()),
                "firstvideo", first == null ? "" : first);
    }

    private static String watch(Req r, Catalog c) {
        Video v = c.video(r.param("v", ""));
        if (v == null) {
            return page("YouTube", "<p>Video unavailable</p>" + island("standin-streams", new JsonObject()));
        }
        JsonArray related = new JsonArray();
        StringBuilder list = new StringBuilder();
        for (Video o : c.relatedVideos(v.id)) {
            JsonObject d = videoData(o);
            d.addProperty("image", Catalog.thumb(o.id, "mqdefault"));
            d.addProperty("href", "https://www.youtube.com/watch?v=" + o.id);
            related.add(d);
            list.append(link("/watch?v=" + o.id, o.title));
        }
        String body = "<h1>" + esc(v.title) + "</h1><p>" + Catalog.viewsText(v.views) + "</p><ol>" + list + "</ol>"
                + island("standin-related", related)
                + island("standin-streams", obj("18", Catalog.streamUrl(v.id, "18"), "22", Catalog.streamUrl(v.id, "22"), "140", Catalog.streamUrl(v.id, "140")));
        Playlist p = r.param("list") == null ? null : c.playlist(r.param("list"));
        if (p != null) {
            // The playlist from this video on, a page of 20: the next page is asked for with its last video.
            int start = 0;
            for (int i = 0; i < p.items.size(); i++) {
                if (p.items.get(i).videoId.equals(v.id)) {
                    start = i;
                    break;
                }
            }
            JsonArray items = new JsonArray();
            for (Item item : p.items.subList(start, Math.min(p.items.size(), start + 20))) {
                items.add(videoData(c.video(item.videoId)));
            }
            body += island("standin-playlist", items);
        }
        return page(v.title + " - YouTube", body);
    }

    private static String playlist(Req r, Catalog c) {
        Playlist p = c.playlist(r.param("list", ""));
        if (p == null) {
            return page("YouTube", "<p>The playlist does not exist.</p>" + island("standin-data", new JsonArray()));
        }
        JsonArray data = new JsonArray();
        JsonArray accountData = new JsonArray();
        StringBuilder list = new StringBuilder();
        for (Item item : p.items) {
            Video v = c.video(item.videoId);
            data.add(videoData(v));
            accountData.add(obj("videoId", v.id, "title", v.title, "channelTitle", c.channel(v.channelId).title,
                    "seconds", Catalog.clock(v.seconds), "viewCount", String.valueOf(v.views), "imgUrl", Catalog.thumb(v.id, "default")));
            list.append(link("/watch?v=" + v.id + "&list=" + p.id, v.title));
        }
        return page(p.title + " - YouTube", "<h1>" + esc(p.title) + "</h1><ol>" + list + "</ol>"
                + island("standin-data", data) + island("standin-playlist-videos", accountData));
    }

    /** The home page of the signed-in web session (Google login type): the account's own playlists. */
    private static String home(Catalog c) {
        JsonArray data = new JsonArray();
        StringBuilder list = new StringBuilder();
        for (Playlist p : c.playlists) {
            if (c.isUserChannel(p.channelId) && !p.system) {
                data.add(obj("playlistId", p.id, "playlistTitle", p.title));
                list.append(link("/playlist?list=" + p.id, p.title));
            }
        }
        return page("YouTube", "<h2>Playlists</h2><ul>" + list + "</ul>" + island("standin-account-playlists", data));
    }

    private static String subscriptions(Catalog c) {
        JsonArray data = new JsonArray();
        StringBuilder list = new StringBuilder();
        for (Subscription s : c.subscriptions.values()) {
            Channel ch = c.channel(s.channelId);
            data.add(obj("title", ch.title, "imgUrl", Catalog.channelThumbs(ch.id).getAsJsonObject("default").get("url"), "channelId", ch.id,
                    "publishedAt", s.publishedAt, "count", String.valueOf(c.channelVideos(ch.id).size())));
            list.append(link("/channel/" + ch.id, ch.title));
        }
        return page("Subscriptions - YouTube", "<ul>" + list + "</ul>" + island("standin-channels", data));
    }

    private static JsonObject videoData(Video v) {
        return obj("videoId", v.id, "views", Catalog.viewsText(v.views), "length", Catalog.clock(v.seconds), "title", v.title, "artist", v.artist);
    }

    private static String link(String href, String text) {
        return "<li><a href=\"" + esc(href) + "\">" + esc(text) + "</a></li>";
    }

    // Media

    /** A generated file whose length follows the video's duration (over 1 MB, so a player can start). */
    private static void stream(Req r, Video v) throws IOException {
        if (v == null) {
            r.text(404, "text/plain", "Not Found");
            return;
        }
        String itag = r.param("itag", "18");
        String type = itag.equals("140") ? "audio/mp4" : "video/mp4";
        // The size is 1,200,000 bytes plus 1000 per second of the video, so a 60-second video
        // gives 1,260,000 bytes; unlike real YouTube streams, the size does not depend on itag or
        // encoding.
        long length = 1_200_000L + v.seconds * 1000L;
        long seed = (v.id + itag).hashCode();
        r.stream(type, length, out -> writeStream(out, length, seed));
    }

    private static void writeStream(OutputStream out, long length, long seed) throws IOException {
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'};
        byte[] buf = new byte[65536];
        long x = seed;
        // Only the fixed header bytes come first; every later byte is the top byte of a linear
        // congruential sequence seeded from the id and itag. A request therefore repeats byte for
        // byte, whereas a real stream file holds encoded media.
        for (long done = 0; done < length; ) {
            int n = (int) Math.min(buf.length, length - done);
            for (int i = 0; i < n; i++) {
                x = x * 6364136223846793005L + 1442695040888963407L;
                buf[i] = done + i < head.length ? head[(int) (done + i)] : (byte) (x >>> 56);
            }
            out.write(buf, 0, n);
            done += n;
        }
    }

    private static void videoInfo(Req r, Video v) throws IOException {
        if (v == null) {
            r.text(200, "application/x-www-form-urlencoded", "status=fail&errorcode=100&reason=Video+unavailable");
            return;
        }
        List<String> formats = new ArrayList<>();
        for (String itag : new String[] {"22", "18"}) {
            formats.add("itag=" + itag + "&type=" + URLEncoder.encode("video/mp4", "UTF-8") + "&url=" + URLEncoder.encode(Catalog.streamUrl(v.id, itag), "UTF-8"));
        }
        r.text(200, "application/x-www-form-urlencoded", "status=ok&video_id=" + v.id + "&title=" + URLEncoder.encode(v.title, "UTF-8")
                + "&author=" + URLEncoder.encode(v.artist, "UTF-8") + "&length_seconds=" + v.seconds + "&view_count=" + v.views
                + "&url_encoded_fmt_stream_map=" + URLEncoder.encode(String.join(",", formats), "UTF-8"));
    }

    /** A small PNG for any image path (video and channel thumbnails here, iTunes artwork in WebHosts). */
    static void image(Req r) throws IOException {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        Matcher size = Pattern.compile("(\\d+)x(\\d+)").matcher(name);
        // With no WxH in the file name, the size follows the prefix: mqdefault.jpg gives 320 wide
        // and 9/16 of that, 180 high, and /ch/ paths are square. The reply is always a generated
        // PNG, not a picture from the video as i.ytimg.com serves.
        int w = size.find() ? Integer.parseInt(size.group(1)) : name.startsWith("hq") ? 480 : name.startsWith("mq") ? 320 : 120;
        int h = size.find(0) ? Integer.parseInt(size.group(2)) : r.path.startsWith("/ch/") ? w : name.startsWith("mq") ? w * 9 / 16 : w * 3 / 4;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = r.path.hashCode();
        g.setColor(new Color(hash & 0xffffff));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(~hash & 0xffffff));
        g.fillOval(w / 3, h / 4, w / 3, h / 2);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        r.send(200, "image/png", png.toByteArray());
    }
}
