// Stand-in for the YouTube Data API v3 at www.googleapis.com (not the real service): search, videos,
// channels, playlists, playlistItems and subscriptions, answered from the catalog and the account state.
package standin;

import static standin.StandInServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Catalog.Channel;
import standin.Catalog.Item;
import standin.Catalog.Playlist;
import standin.Catalog.Subscription;
import standin.Catalog.Video;
import standin.StandInServer.Req;

final class YouTubeApi {

    private YouTubeApi() {
    }

    /** An error answer in the API's shape: {"error": {"code", "message", "errors": [{"reason", ...}]}}. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String reason;

        ApiError(int status, String reason, String message) {
            super(message);
            this.status = status;
            this.reason = reason;
        }

        JsonObject body() {
            JsonArray errors = new JsonArray();
            errors.add(obj("message", getMessage(), "domain", status == 401 ? "global" : "youtube.api", "reason", reason));
            return obj("error", obj("code", status, "message", getMessage(), "errors", errors));
        }
    }

    static void handle(Req r) throws Exception {
        if (r.path.startsWith("/oauth2/")) {
            Accounts.handle(r);
            return;
        }
        if (!r.path.startsWith("/youtube/v3/")) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        Catalog c = StandInServer.catalog();
        synchronized (c) {
            new Call(r, c).run(r.path.substring("/youtube/v3/".length()));
        }
    }

    private static final class Call {
        final Req r;
        final Catalog c;
        final boolean signedIn;

        Call(Req r, Catalog c) {
            this.r = r;
            this.c = c;
            String token = r.param("access_token");
            String auth = r.header("Authorization");
            if (token == null && auth != null && auth.startsWith("Bearer ")) {
                token = auth.substring(7).trim();
            }
            if (token != null && !c.tokenValid(token)) {
                throw new ApiError(401, "authError", "Invalid Credentials");
            }
            if (token == null && r.param("key", "").isEmpty()) {
                throw new ApiError(403, "forbidden", "The request is missing a valid API key.");
            }
            signedIn = token != null;
        }

        void run(String resource) throws Exception {
            switch (r.method + " " + resource) {
                case "GET search": search(); break;
                case "GET videos": videos(); break;
                case "GET channels": channels(); break;
                case "GET playlists": playlists(); break;
                case "POST playlists": insertPlaylist(); break;
                case "PUT playlists": updatePlaylist(); break;
                case "DELETE playlists": deletePlaylist(); break;
                case "GET playlistItems": playlistItems(); break;
                case "POST playlistItems": insertPlaylistItem(); break;
                case "DELETE playlistItems": deletePlaylistItem(); break;
                case "GET subscriptions": subscriptions(); break;
                case "POST subscriptions": insertSubscription(); break;
                case "DELETE subscriptions": deleteSubscription(); break;
                default: throw new ApiError(404, "notFound", "Not Found");
            }
        }

        // Reads

        void search() throws Exception {
            List<JsonObject> results = new ArrayList<>();
            String q = r.param("q");
            String order = r.param("order", "relevance");
            // Only q, order, type, channelId and relatedToVideoId shape the results in this stub;
            // other search filters such as regionCode or publishedAfter are ignored, while the
            // real API applies them.
            for (String type : r.param("type", "video,channel,playlist").split(",")) {
                if (type.equals("video")) {
                    List<Video> found;
                    if (r.param("relatedToVideoId") != null) {
                        found = c.relatedVideos(r.param("relatedToVideoId"));
                    } else {
                        found = c.searchVideos(q, order);
                        if (r.param("channelId") != null) {
                            found.removeIf(v -> !v.channelId.equals(r.param("channelId")));
                        }
                    }
                    for (Video v : found) {
                        results.add(searchResult("youtube#video", "videoId", v.id, v.publishedAt, v.channelId, v.title, description(v), Catalog.thumbs(v.id)));
                    }
                } else if (type.equals("channel")) {
                    for (Channel ch : c.searchChannels(q)) {
                        results.add(searchResult("youtube#channel", "channelId", ch.id, ch.publishedAt, ch.id, ch.title, "", Catalog.channelThumbs(ch.id)));
                    }
                } else if (type.equals("playlist")) {
                    for (Playlist p : c.searchPlaylists(q)) {
                        results.add(searchResult("youtube#playlist", "playlistId", p.id, p.publishedAt, p.channelId, p.title, p.description, Catalog.thumbs(c.firstVideo(p))));
                    }
                }
            }
            list("youtube#searchListResponse", results, 5);
        }

        JsonObject searchResult(String kind, String idKey, String id, String publishedAt, String channelId, String title,
                String description, JsonObject thumbnails) {
            return obj("kind", "youtube#searchResult", "etag", etag(id), "id", obj("kind", kind, idKey, id),
                    "snippet", obj("publishedAt", publishedAt, "channelId", channelId, "title", title, "description", description,
                            "thumbnails", thumbnails, "channelTitle", c.channel(channelId).title, "liveBroadcastContent", "none",
                            "publishTime", publishedAt));
        }

        void videos() throws Exception {
            List<JsonObject> out = new ArrayList<>();
            if (r.param("id") != null) {
                for (String id : ids("id")) {
                    Video v = c.video(id);
                    if (v != null) {
                        out.add(video(v));
                    }
                }
                list("youtube#videoListResponse", out, 50);
            } else if ("mostPopular".equals(r.param("chart"))) {
                List<Video> all = new ArrayList<>(c.videos);
                Catalog.sortVideos(all, "viewCount", null);
                for (Video v : all) {
                    out.add(video(v));
                }
                list("youtube#videoListResponse", out, 5);
            } else {
                throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id, chart, myRating");
            }
        }

        JsonObject video(Video v) {
            // Every video gets category 10, HD definition and like and comment counts derived from
            // its view count in this stub, whereas the real API reports each video's own values.
            return obj("kind", "youtube#video", "etag", etag(v.id), "id", v.id,
                    "snippet", obj("publishedAt", v.publishedAt, "channelId", v.channelId, "title", v.title, "description", description(v),
                            "thumbnails", Catalog.thumbs(v.id), "channelTitle", c.channel(v.channelId).title,
                            "tags", Arrays.asList(v.artist, v.song), "categoryId", "10", "liveBroadcastContent", "none"),
                    "contentDetails", obj("duration", Catalog.isoDuration(v.seconds), "dimension", "2d", "definition", "hd",
                            "caption", "false", "licensedContent", true, "projection", "rectangular"),
                    "statistics", obj("viewCount", String.valueOf(v.views), "likeCount", String.valueOf(v.views / 60),
                            "favoriteCount", "0", "commentCount", String.valueOf(v.views / 2500)));
        }

        String description(Video v) {
            return "Official video for \"" + v.song + "\" by " + v.artist + ".";
        }

        void channels() throws Exception {
            List<JsonObject> out = new ArrayList<>();
            // Only the mine and id filters are served here; the real API also lists channels by
            // forUsername and by handle.
            if ("true".equals(r.param("mine"))) {
                requireSignIn();
                out.add(channel(c.channel(c.account.channelId)));
            } else if (r.param("id") != null) {
                for (String id : ids("id")) {
                    Channel ch = c.channel(id);
                    if (ch != null) {
                        out.add(channel(ch));
                    }
                }
            } else {
                throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id, mine, forUsername");
            }
            list("youtube#channelListResponse", out, 50);
        }

        JsonObject channel(Channel ch) {
            String rest = ch.id.substring(2);
            JsonObject related = c.isUserChannel(ch.id)
                    ? obj("likes", "LL" + rest, "favorites", "FL" + rest, "uploads", "UU" + rest, "watchHistory", "HL" + rest, "watchLater", "WL" + rest)
                    : obj("likes", "", "uploads", "UU" + rest);
            // Every channel reports country US and a description built from its title in this
            // stub, while the real API returns what the channel owner set.
            return obj("kind", "youtube#channel", "etag", etag(ch.id), "id", ch.id,
                    "snippet", obj("title", ch.title, "description", "Official channel of " + ch.title + ".",
                            "customUrl", "@" + ch.title.toLowerCase().replaceAll("[^a-z0-9]", ""), "publishedAt", ch.publishedAt,
                            "thumbnails", Catalog.channelThumbs(ch.id), "country", "US"),
                    "contentDetails", obj("relatedPlaylists", related),
                    "statistics", obj("viewCount", String.valueOf(c.channelViews(ch.id)), "subscriberCount", String.valueOf(ch.subscribers),
                            "hiddenSubscriberCount", false, "videoCount", String.valueOf(c.channelVideos(ch.id).size())));
        }

        void playlists() throws Exception {
            List<JsonObject> out = new ArrayList<>();
            if ("true".equals(r.param("mine"))) {
                requireSignIn();
                for (Playlist p : c.playlists) {
                    if (c.isUserChannel(p.channelId) && !p.system) {
                        out.add(playlist(p));
                    }
                }
            } else if (r.param("id") != null) {
                for (String id : ids("id")) {
                    Playlist p = c.playlist(id);
                    if (p != null && visible(p)) {
                        out.add(playlist(p));
                    }
                }
            } else if (r.param("channelId") != null) {
                for (Playlist p : c.playlists) {
                    if (p.channelId.equals(r.param("channelId")) && !p.system && visible(p)) {
                        out.add(playlist(p));
                    }
                }
            } else {
                throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: channelId, id, mine");
            }
            list("youtube#playlistListResponse", out, 5);
        }

        boolean visible(Playlist p) {
            return "public".equals(p.privacy) || signedIn && c.isUserChannel(p.channelId);
        }

        JsonObject playlist(Playlist p) {
            return obj("kind", "youtube#playlist", "etag", etag(p.id + p.title + p.items.size()), "id", p.id,
                    "snippet", obj("publishedAt", p.publishedAt, "channelId", p.channelId, "title", p.title, "description", p.description,
                            "thumbnails", Catalog.thumbs(c.firstVideo(p)), "channelTitle", c.channel(p.channelId).title,
                            "localized", obj("title", p.title, "description", p.description)),
                    "status", obj("privacyStatus", p.privacy),
                    "contentDetails", obj("itemCount", p.items.size()));
        }

        void playlistItems() throws Exception {
            List<JsonObject> out = new ArrayList<>();
            if (r.param("playlistId") != null) {
                Playlist p = c.playlist(r.param("playlistId"));
                if (p == null || !visible(p)) {
                    throw new ApiError(404, "playlistNotFound", "The playlist identified with the request's <code>playlistId</code> parameter cannot be found.");
                }
                for (int i = 0; i < p.items.size(); i++) {
                    out.add(playlistItem(p, p.items.get(i), i));
                }
            } else if (r.param("id") != null) {
                Set<String> wanted = new HashSet<>(ids("id"));
                for (Playlist p : c.playlists) {
                    for (int i = 0; i < p.items.size(); i++) {
                        if (wanted.contains(p.items.get(i).id) && visible(p)) {
                            out.add(playlistItem(p, p.items.get(i), i));
                        }
                    }
                }
            } else {
                throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id, playlistId");
            }
            list("youtube#playlistItemListResponse", out, 5);
        }

        JsonObject playlistItem(Playlist p, Item item, int position) {
            Video v = c.video(item.videoId);
            return obj("kind", "youtube#playlistItem", "etag", etag(item.id), "id", item.id,
                    "snippet", obj("publishedAt", item.addedAt, "channelId", p.channelId, "title", v.title, "description", description(v),
                            "thumbnails", Catalog.thumbs(v.id), "channelTitle", c.channel(p.channelId).title,
                            "videoOwnerChannelTitle", c.channel(v.channelId).title, "videoOwnerChannelId", v.channelId,
                            "playlistId", p.id, "position", position, "resourceId", obj("kind", "youtube#video", "videoId", v.id)),
                    "contentDetails", obj("videoId", v.id, "videoPublishedAt", v.publishedAt),
                    "status", obj("privacyStatus", "public"));
        }

        void subscriptions() throws Exception {
            // Only mine=true is served in this stub; the real API also lists subscriptions by id
            // or channelId, which get the 400 answer here.
            if (!"true".equals(r.param("mine"))) {
                throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: mine, id");
            }
            requireSignIn();
            String forChannels = r.param("forChannelId");
            List<JsonObject> out = new ArrayList<>();
            for (Subscription s : c.subscriptions.values()) {
                if (forChannels == null || Arrays.asList(forChannels.split(",")).contains(s.channelId)) {
                    out.add(subscription(s));
                }
            }
            list("youtube#subscriptionListResponse", out, 5);
        }

        JsonObject subscription(Subscription s) {
            Channel ch = c.channel(s.channelId);
            return obj("kind", "youtube#subscription", "etag", etag(s.id), "id", s.id,
                    "snippet", obj("publishedAt", s.publishedAt, "title", ch.title, "description", "Official channel of " + ch.title + ".",
                            "resourceId", obj("kind", "youtube#channel", "channelId", ch.id), "channelId", c.account.channelId,
                            "thumbnails", Catalog.channelThumbs(ch.id)),
                    "contentDetails", obj("totalItemCount", c.channelVideos(ch.id).size(), "newItemCount", 0, "activityType", "all"));
        }

        // Writes (all need the signed-in user)

        void insertPlaylist() throws Exception {
            requireSignIn();
            JsonObject body = body();
            String title = string(body, "snippet", "title");
            if (title == null || title.trim().isEmpty()) {
                throw new ApiError(400, "playlistTitleRequired", "The request must specify a playlist title.");
            }
            Playlist p = new Playlist();
            p.id = c.newId("PL", 34);
            p.title = title;
            p.description = string(body, "snippet", "description") == null ? "" : string(body, "snippet", "description");
            p.privacy = string(body, "status", "privacyStatus") == null ? "public" : string(body, "status", "privacyStatus");
            p.channelId = c.account.channelId;
            p.publishedAt = Catalog.now();
            c.playlists.add(p);
            answer(200, playlist(p));
        }

        void updatePlaylist() throws Exception {
            requireSignIn();
            JsonObject body = body();
            Playlist p = ownPlaylist(string(body, "id"));
            String title = string(body, "snippet", "title");
            if (title == null || title.trim().isEmpty()) {
                throw new ApiError(400, "playlistTitleRequired", "The request must specify a playlist title.");
            }
            p.title = title;
            if (string(body, "snippet", "description") != null) {
                p.description = string(body, "snippet", "description");
            }
            if (string(body, "status", "privacyStatus") != null) {
                p.privacy = string(body, "status", "privacyStatus");
            }
            answer(200, playlist(p));
        }

        void deletePlaylist() throws Exception {
            requireSignIn();
            c.playlists.remove(ownPlaylist(r.param("id")));
            r.empty(204);
        }

        Playlist ownPlaylist(String id) {
            Playlist p = id == null ? null : c.playlist(id);
            if (p == null || !visible(p)) {
                throw new ApiError(404, "playlistNotFound", "The playlist identified with the request's <code>id</code> parameter cannot be found.");
            }
            if (!c.isUserChannel(p.channelId) || p.system) {
                throw new ApiError(403, "playlistForbidden", "The playlist cannot be changed by this user.");
            }
            return p;
        }

        void insertPlaylistItem() throws Exception {
            requireSignIn();
            JsonObject body = body();
            Playlist p = c.playlist(string(body, "snippet", "playlistId"));
            if (p == null || !visible(p)) {
                throw new ApiError(404, "playlistNotFound", "Playlist not found.");
            }
            if (!c.isUserChannel(p.channelId) || p.id.startsWith("UU")) {
                throw new ApiError(403, "playlistItemsNotAccessible", "The request is not properly authorized to insert the specified playlist item.");
            }
            Video v = c.video(string(body, "snippet", "resourceId", "videoId"));
            if (v == null) {
                throw new ApiError(404, "videoNotFound", "Video not found.");
            }
            // Items are always appended at the end in this stub; a snippet.position in the request
            // body is ignored, while the real API inserts the item at that position.
            Item item = c.newItem(p, v.id, Catalog.now());
            p.items.add(item);
            answer(200, playlistItem(p, item, p.items.size() - 1));
        }

        void deletePlaylistItem() throws Exception {
            requireSignIn();
            String id = r.param("id");
            for (Playlist p : c.playlists) {
                for (Iterator<Item> it = p.items.iterator(); it.hasNext(); ) {
                    if (it.next().id.equals(id)) {
                        if (!c.isUserChannel(p.channelId)) {
                            throw new ApiError(403, "playlistItemsNotAccessible", "The request is not properly authorized to delete the specified playlist item.");
                        }
                        it.remove();
                        r.empty(204);
                        return;
                    }
                }
            }
            throw new ApiError(404, "playlistItemNotFound", "Playlist item not found.");
        }

        void insertSubscription() throws Exception {
            requireSignIn();
            String channelId = string(body(), "snippet", "resourceId", "channelId");
            if (channelId == null || c.channel(channelId) == null) {
                throw new ApiError(404, "publisherNotFound", "The resource specified by the request's <code>resourceId.channelId</code> property cannot be found.");
            }
            if (c.isUserChannel(channelId)) {
                throw new ApiError(400, "subscriptionForbidden", "You cannot subscribe to your own channel.");
            }
            for (Subscription s : c.subscriptions.values()) {
                if (s.channelId.equals(channelId)) {
                    throw new ApiError(400, "subscriptionDuplicate", "The subscription that you are trying to create already exists.");
                }
            }
            Subscription s = new Subscription(c.newId("", 43), channelId, Catalog.now());
            c.subscriptions.put(s.id, s);
            answer(200, subscription(s));
        }

        void deleteSubscription() throws Exception {
            requireSignIn();
            if (c.subscriptions.remove(r.param("id", "")) == null) {
                throw new ApiError(404, "subscriptionNotFound", "The subscription that you are trying to delete cannot be found.");
            }
            r.empty(204);
        }

        // Helpers

        void requireSignIn() {
            if (!signedIn) {
                throw new ApiError(401, "required", "Login Required.");
            }
        }

        List<String> ids(String name) {
            List<String> out = new ArrayList<>();
            for (String id : r.param(name).split("[,+ ]")) {
                if (!id.isEmpty()) {
                    out.add(id);
                }
            }
            return out;
        }

        JsonObject body() {
            JsonObject body = r.jsonBody();
            if (body == null) {
                throw new ApiError(400, "parseError", "Parse Error");
            }
            return body;
        }

        String string(JsonObject o, String... path) {
            JsonElement e = o;
            for (String key : path) {
                if (e == null || !e.isJsonObject()) {
                    return null;
                }
                e = e.getAsJsonObject().get(key);
            }
            return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
        }

        /** Answers one page of a list (pageToken, maxResults), keeping the requested parts and fields. */
        void list(String kind, List<JsonObject> all, int defaultMax) throws Exception {
            int max = Math.max(0, Math.min(50, Integer.parseInt(r.param("maxResults", String.valueOf(defaultMax)))));
            int from = offset(r.param("pageToken", ""));
            int to = Math.min(all.size(), from + max);
            JsonArray items = new JsonArray();
            for (JsonObject item : all.subList(Math.min(from, all.size()), to)) {
                items.add(parts(item));
            }
            JsonObject page = obj("kind", kind, "etag", etag(kind + from + all.size()),
                    "nextPageToken", to < all.size() ? token(to) : null, "prevPageToken", from > 0 ? token(Math.max(0, from - max)) : null,
                    "regionCode", kind.startsWith("youtube#search") ? "US" : null,
                    "pageInfo", obj("totalResults", all.size(), "resultsPerPage", max), "items", items);
            r.json(200, fields(page, r.param("fields")));
        }

        void answer(int status, JsonObject resource) throws Exception {
            r.json(status, fields(parts(resource), r.param("fields")));
        }

        /** Keeps kind, etag, id and the parts named by the part parameter. */
        JsonObject parts(JsonObject resource) {
            String part = r.param("part");
            if (part == null) {
                throw new ApiError(400, "required", "Required parameter: part");
            }
            Set<String> keep = new HashSet<>(Arrays.asList(part.split(",")));
            keep.addAll(Arrays.asList("kind", "etag", "id"));
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : resource.entrySet()) {
                if (keep.contains(e.getKey())) {
                    out.add(e.getKey(), e.getValue());
                }
            }
            return out;
        }
    }

    /** Applies a fields filter such as "nextPageToken,items/id/videoId" (slash paths, comma separated). */
    static JsonElement fields(JsonElement e, String spec) {
        if (spec == null || spec.isEmpty()) {
            return e;
        }
        Map<String, Object> tree = new LinkedHashMap<>();
        // Only comma-separated slash paths are parsed here; the real partial-response syntax also
        // allows parenthesized sub-selections such as items(id,snippet/title), which this split on
        // commas breaks apart.
        for (String path : spec.split(",")) {
            Map<String, Object> node = tree;
            for (String key : path.trim().split("/")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> next = (Map<String, Object>) node.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>());
                node = next;
            }
        }
        return keep(e, tree);
    }

    @SuppressWarnings("unchecked")
    private static JsonElement keep(JsonElement e, Map<String, Object> tree) {
        if (tree.isEmpty()) {
            return e;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                a.add(keep(x, tree));
            }
            return a;
        }
        if (!e.isJsonObject()) {
            return e;
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            if (tree.containsKey(en.getKey())) {
                o.add(en.getKey(), keep(en.getValue(), (Map<String, Object>) tree.get(en.getKey())));
            }
        }
        return o;
    }

    static String token(int offset) {
        return Catalog.b64("page:" + offset);
    }

    static int offset(String token) {
        if (token.isEmpty()) {
            return 0;
        }
        try {
            String s = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
            if (s.startsWith("page:")) {
                return Integer.parseInt(s.substring(5));
            }
        } catch (IllegalArgumentException e) {
            // not one of ours
        }
        throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.");
    }

    static String etag(String seed) {
        return Integer.toHexString(seed.hashCode()) + "-standin";
    }
}
