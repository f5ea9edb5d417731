// Stand-in for the outside hosts (not the real services): the catalog the stand-in server answers from
// (stubs/server/catalog.json) and the account state the app changes through the API while it runs.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/** Fields are filled by Gson from the catalog file; the maps at the end are the running state. */
public final class Catalog {

    static final class Channel {
        String id;
        String title;
        String publishedAt;
        long subscribers;
    }

    static final class Video {
        String id;
        String title;
        String artist;
        String song;
        String channelId;
        String publishedAt;
        int seconds;
        int genre;
        long views;
        List<String> lyrics;
    }

    static final class Playlist {
        String id;
        String title;
        String description = "";
        String channelId;
        String privacy;
        String publishedAt;
        List<String> videos;
        transient List<Item> items = new ArrayList<>();
        /** Uploads, favorites, likes, watch later and history: not renamed, deleted or listed as the user's own. */
        transient boolean system;
    }

    static final class Item {
        final String id;
        final String videoId;
        final String addedAt;

        Item(String id, String videoId, String addedAt) {
            this.id = id;
            this.videoId = videoId;
            this.addedAt = addedAt;
        }
    }

    static final class Subscription {
        final String id;
        final String channelId;
        final String publishedAt;

        Subscription(String id, String channelId, String publishedAt) {
            this.id = id;
            this.channelId = channelId;
            this.publishedAt = publishedAt;
        }
    }

    static final class Account {
        String channelId;
        List<String> favorites;
        List<String> likes;
        List<String> subscriptions;
        int tokenLifetimeSeconds;
    }

    static final class Trending {
        List<String> playlists;
        List<JsonObject> countries;
    }

    Map<String, String> genres;
    List<Channel> channels;
    List<Video> videos;
    List<Playlist> playlists;
    Account account;
    Trending trending;
    JsonObject server;
    JsonObject appConfig;

    final transient Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    final transient Map<String, Long> accessTokens = new HashMap<>();
    /**
     * Seeded with a fixed value, so the ids made by newItem and newId, the subscription ids and
     * the access tokens come out the same from run to run for the same sequence of calls. The real
     * services issue ids that cannot be predicted.
     */
    private final transient Random random = new Random(11);

    static Catalog load(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Catalog c = new Gson().fromJson(in, Catalog.class);
            c.init();
            return c;
        }
    }

    private void init() {
        for (Playlist p : playlists) {
            p.items = new ArrayList<>();
            for (String v : p.videos) {
                p.items.add(newItem(p, v, p.publishedAt));
            }
        }
        String rest = account.channelId.substring(2);
        addSystemPlaylist("FL" + rest, "Favorites", account.favorites);
        addSystemPlaylist("LL" + rest, "Liked videos", account.likes);
        addSystemPlaylist("WL" + rest, "Watch later", new ArrayList<>());
        addSystemPlaylist("HL" + rest, "History", new ArrayList<>());
        for (String channelId : account.subscriptions) {
            // In this stub every subscription takes the publication date of the user's channel.
            // The Data API instead gives the time the subscription was made.
            Subscription s = new Subscription(newId("", 43), channelId, channel(account.channelId).publishedAt);
            subscriptions.put(s.id, s);
        }
    }

    private void addSystemPlaylist(String id, String title, List<String> videoIds) {
        Playlist p = new Playlist();
        p.id = id;
        p.title = title;
        p.channelId = account.channelId;
        p.privacy = "private";
        p.publishedAt = channel(account.channelId).publishedAt;
        p.system = true;
        for (String v : videoIds) {
            p.items.add(newItem(p, v, p.publishedAt));
        }
        playlists.add(p);
    }

    // Lookups

    Video video(String id) {
        for (Video v : videos) {
            if (v.id.equals(id)) {
                return v;
            }
        }
        return null;
    }

    Channel channel(String id) {
        for (Channel c : channels) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    /**
     * A stored playlist, or one built from the catalog: the uploads of a channel ("UU" + channel id without
     * "UC", newest first) or the mix of a video ("RD" + video id: the video, then its related videos).
     */
    Playlist playlist(String id) {
        for (Playlist p : playlists) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        Channel owner = id != null && id.startsWith("UU") ? channel("UC" + id.substring(2)) : null;
        Video seed = id != null && id.startsWith("RD") ? video(id.substring(2)) : null;
        if (owner == null && seed == null) {
            return null;
        }
        Playlist p = new Playlist();
        p.id = id;
        p.privacy = "public";
        p.system = true;
        List<Video> list;
        if (owner != null) {
            p.title = "Uploads from " + owner.title;
            p.channelId = owner.id;
            p.publishedAt = owner.publishedAt;
            list = channelVideos(owner.id);
        } else {
            p.title = "Mix - " + seed.title;
            p.channelId = seed.channelId;
            p.publishedAt = seed.publishedAt;
            list = relatedVideos(seed.id);
            list.add(0, seed);
        }
        for (Video v : list) {
            p.items.add(new Item(b64(id + "." + v.id), v.id, v.publishedAt));
        }
        return p;
    }

    /** The channel's videos, newest first. */
    List<Video> channelVideos(String channelId) {
        List<Video> out = new ArrayList<>();
        for (Video v : videos) {
            if (v.channelId.equals(channelId)) {
                out.add(v);
            }
        }
        out.sort(Comparator.comparing((Video v) -> v.publishedAt).reversed());
        return out;
    }

    String firstVideo(Playlist p) {
        return p.items.isEmpty() ? null : p.items.get(0).videoId;
    }

    boolean isUserChannel(String channelId) {
        return account.channelId.equals(channelId);
    }

    // State changes

    Item newItem(Playlist p, String videoId, String addedAt) {
        return new Item(b64(p.id + "." + videoId + "." + random.nextInt(1 << 30)), videoId, addedAt);
    }

    String newId(String prefix, int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
        StringBuilder sb = new StringBuilder(prefix);
        while (sb.length() < length) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    String newAccessToken() {
        // The token has the "ya29." form of Google access tokens, but the rest is random text from
        // newId. It exists only in the in-memory map, with a lifetime taken from the catalog
        // account, so it is known only to this server.
        String token = newId("ya29.standin-", 60);
        accessTokens.put(token, System.currentTimeMillis() + account.tokenLifetimeSeconds * 1000L);
        return token;
    }

    boolean tokenValid(String token) {
        Long expiry = accessTokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    // Formats

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static String b64(String s) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String base64(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** ISO-8601 duration as the Data API gives it, e.g. PT3M41S or PT1H2M14S. */
    static String isoDuration(int seconds) {
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return "PT" + (h > 0 ? h + "H" : "") + (h > 0 || m > 0 ? m + "M" : "") + (s > 0 || seconds == 0 ? s + "S" : "");
    }

    /** Clock text as the video pages show it, e.g. 3:41 or 1:02:14. */
    static String clock(int seconds) {
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    static String viewsText(long views) {
        return String.format(Locale.US, "%,d views", views);
    }

    static String thumb(String videoId, String name) {
        return videoId == null ? "https://i.ytimg.com/img/no_thumbnail.jpg" : "https://i.ytimg.com/vi/" + videoId + "/" + name + ".jpg";
    }

    /** The thumbnails object of a video (or of a playlist by its first video). */
    static JsonObject thumbs(String videoId) {
        return StandInServer.obj("default", StandInServer.obj("url", thumb(videoId, "default"), "width", 120, "height", 90),
                "medium", StandInServer.obj("url", thumb(videoId, "mqdefault"), "width", 320, "height", 180),
                "high", StandInServer.obj("url", thumb(videoId, "hqdefault"), "width", 480, "height", 360));
    }

    static JsonObject channelThumbs(String channelId) {
        // In this stub channel images are served under i.ytimg.com/ch/, whereas the Data API gives
        // channel thumbnail links on yt3.ggpht.com.
        String base = "https://i.ytimg.com/ch/" + channelId + "/";
        return StandInServer.obj("default", StandInServer.obj("url", base + "default.jpg", "width", 88, "height", 88),
                "medium", StandInServer.obj("url", base + "medium.jpg", "width", 240, "height", 240),
                "high", StandInServer.obj("url", base + "high.jpg", "width", 800, "height", 800));
    }

    static String streamUrl(String videoId, String itag) {
        return "https://www.youtube.com/videoplayback?v=" + videoId + "&itag=" + itag;
    }

    // Search

    /** The lower-case words of a query. */
    static List<String> terms(String q) {
        List<String> out = new ArrayList<>();
        if (q != null) {
            for (String t : q.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
                if (!t.isEmpty()) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    /** True when every term occurs in one of the texts (an empty query matches everything). */
    static boolean matches(List<String> terms, String... texts) {
        String all = String.join(" ", texts).toLowerCase(Locale.US);
        for (String t : terms) {
            if (!all.contains(t)) {
                return false;
            }
        }
        return true;
    }

    /** How many of the terms occur in the text, for ordering by relevance. */
    static int hits(List<String> terms, String text) {
        String lower = text.toLowerCase(Locale.US);
        int n = 0;
        for (String t : terms) {
            if (lower.contains(t)) {
                n++;
            }
        }
        return n;
    }

    /** Videos matching the query (title, artist, song, channel title), ordered as the search order asks. */
    List<Video> searchVideos(String q, String order) {
        List<String> terms = terms(q);
        List<Video> out = new ArrayList<>();
        for (Video v : videos) {
            if (matches(terms, v.title, v.artist, v.song, channel(v.channelId).title)) {
                out.add(v);
            }
        }
        sortVideos(out, order, terms);
        return out;
    }

    static void sortVideos(List<Video> list, String order, List<String> terms) {
        if ("viewCount".equals(order)) {
            list.sort(Comparator.comparingLong((Video v) -> v.views).reversed());
        } else if ("date".equals(order)) {
            list.sort(Comparator.comparing((Video v) -> v.publishedAt).reversed());
        } else if ("title".equals(order)) {
            list.sort(Comparator.comparing((Video v) -> v.title));
        } else if (!"unsorted".equals(order)) {
            list.sort(Comparator.comparingInt((Video v) -> hits(terms, v.title)).reversed()
                    .thenComparing(Comparator.comparingLong((Video v) -> v.views).reversed()));
        }
    }

    /** Videos related to the given one: the same channel first, then the same genre; the video itself left out. */
    List<Video> relatedVideos(String videoId) {
        Video base = video(videoId);
        List<Video> out = new ArrayList<>();
        if (base == null) {
            return out;
        }
        for (Video v : videos) {
            if (!v.id.equals(base.id) && (v.channelId.equals(base.channelId) || v.genre == base.genre)) {
                out.add(v);
            }
        }
        out.sort(Comparator.comparingInt((Video v) -> v.channelId.equals(base.channelId) ? 0 : 1)
                .thenComparing(Comparator.comparingLong((Video v) -> v.views).reversed()));
        return out;
    }

    List<Channel> searchChannels(String q) {
        List<String> terms = terms(q);
        List<Channel> out = new ArrayList<>();
        for (Channel c : channels) {
            if (!isUserChannel(c.id) && matches(terms, c.title)) {
                out.add(c);
            }
        }
        return out;
    }

    List<Playlist> searchPlaylists(String q) {
        List<String> terms = terms(q);
        List<Playlist> out = new ArrayList<>();
        for (Playlist p : playlists) {
            if ("public".equals(p.privacy) && !p.system && matches(terms, p.title, channel(p.channelId).title)) {
                out.add(p);
            }
        }
        return out;
    }

    long channelViews(String channelId) {
        long n = 0;
        for (Video v : videos) {
            if (v.channelId.equals(channelId)) {
                n += v.views;
            }
        }
        return n;
    }
}
