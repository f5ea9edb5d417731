// Stand-in for search suggestions (suggestqueries.google.com), the iTunes top-songs feed (itunes.apple.com,
// artwork at is1-ssl.mzstatic.com), web search (www.google.co.il, www.bing.com) and the lyrics sites of
// res/raw/sites (lyrics.example, songtexts.example); not the real services. All answers come from the catalog.
package standin;

import static standin.StandInServer.esc;
import static standin.StandInServer.obj;
import static standin.StandInServer.page;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Catalog.Video;
import standin.StandInServer.Req;

final class WebHosts {

    private static final Pattern ITUNES = Pattern.compile("/([a-z]{2})/rss/topSongs/limit=(\\d+)(?:/genre=(\\d+))?/json");

    private WebHosts() {
    }

    static void handle(Req r) throws Exception {
        Catalog c = StandInServer.catalog();
        switch (r.host) {
            case "suggestqueries.google.com":
                suggestions(r, c);
                break;
            case "itunes.apple.com":
                topSongs(r, c);
                break;
            case "is1-ssl.mzstatic.com":
                YouTubeSite.image(r);
                break;
            case "www.google.co.il":
            case "www.bing.com":
                search(r, c);
                break;
            default:
                lyrics(r, c);
        }
    }

    /** Completions of the typed text from the catalog's titles, artists and songs, in the toolbar XML (or JSON) format. */
    private static void suggestions(Req r, Catalog c) throws Exception {
        String q = r.param("q", "").toLowerCase(Locale.US).trim();
        Set<String> starting = new LinkedHashSet<>();
        Set<String> containing = new LinkedHashSet<>();
        for (Video v : c.videos) {
            for (String s : new String[] {v.artist, v.song, v.artist + " " + v.song}) {
                String lower = s.toLowerCase(Locale.US);
                if (q.isEmpty()) {
                    continue;
                }
                if (lower.startsWith(q)) {
                    starting.add(lower);
                } else if (lower.contains(" " + q)) {
                    containing.add(lower);
                }
            }
        }
        List<String> out = new ArrayList<>(starting);
        out.addAll(containing);
        out = out.subList(0, Math.min(10, out.size()));
        if ("toolbar".equals(r.param("output"))) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
            for (String s : out) {
                xml.append("<CompleteSuggestion><suggestion data=\"").append(esc(s)).append("\"/></CompleteSuggestion>");
            }
            r.text(200, "text/xml", xml.append("</toplevel>").toString());
        } else {
            JsonArray a = new JsonArray();
            a.add(q);
            a.add(StandInServer.arr(out));
            r.text(200, "application/json", a.toString());
        }
    }

    /** The iTunes RSS feed: catalog songs by views, of the genre when one is asked for. */
    private static void topSongs(Req r, Catalog c) throws Exception {
        Matcher m = ITUNES.matcher(r.path);
        if (!m.matches()) {
            r.text(404, "text/plain", "Not Found");
            return;
        }
        String cc = m.group(1);
        int limit = Integer.parseInt(m.group(2));
        List<Video> songs = new ArrayList<>();
        for (Video v : c.videos) {
            // Songs are drawn from the whole catalog and ranked by views for any two-letter
            // storefront code, which only goes into the links; the real iTunes feed ranks each
            // storefront's chart separately.
            if (m.group(3) == null || String.valueOf(v.genre).equals(m.group(3))) {
                songs.add(v);
            }
        }
        songs.sort(Comparator.comparingLong((Video v) -> v.views).reversed());
        JsonArray entries = new JsonArray();
        for (Video v : songs.subList(0, Math.min(limit, songs.size()))) {
            String genre = c.genres.get(String.valueOf(v.genre));
            String link = "https://music.apple.com/" + cc + "/album/" + v.id;
            JsonArray images = new JsonArray();
            for (String h : new String[] {"55", "60", "170"}) {
                images.add(obj("label", "https://is1-ssl.mzstatic.com/image/thumb/Music/" + v.id + "/" + h + "x" + h + "bb.png", "attributes", obj("height", h)));
            }
            entries.add(obj("im:name", obj("label", v.song), "im:image", images,
                    "title", obj("label", v.artist + " - " + v.song),
                    "link", obj("attributes", obj("rel", "alternate", "type", "text/html", "href", link)),
                    "id", obj("label", link, "attributes", obj("im:id", String.valueOf(Math.abs(v.id.hashCode())))),
                    "im:artist", obj("label", v.artist),
                    "category", obj("attributes", obj("im:id", String.valueOf(v.genre), "term", genre, "label", genre)),
                    "im:releaseDate", obj("label", v.publishedAt)));
        }
        r.json(200, obj("feed", obj("author", obj("name", obj("label", "iTunes Store")), "entry", entries,
                "updated", obj("label", Catalog.now()), "title", obj("label", "iTunes Store: Top Songs"))));
    }

    /** A search result page with a YouTube result and a lyrics page for each matching catalog song. */
    private static void search(Req r, Catalog c) throws Exception {
        // The site: operators and the word lyrics are removed from the query instead of being
        // applied, so every matching song yields both a YouTube link and a lyrics link; the real
        // engines restrict results to the named site.
        String q = r.param("q", "").replaceAll("[+-]*site:\\S+", " ").replaceAll("(?i)\\blyrics\\b", " ");
        List<String> terms = Catalog.terms(q);
        List<Video> found = new ArrayList<>();
        for (Video v : c.videos) {
            if (!terms.isEmpty() && Catalog.matches(terms, v.title, v.artist, v.song)) {
                found.add(v);
            }
        }
        Catalog.sortVideos(found, "relevance", terms);
        StringBuilder results = new StringBuilder();
        boolean google = r.host.equals("www.google.co.il");
        for (Video v : found) {
            String video = "https://www.youtube.com/watch?v=" + v.id;
            String lyrics = google ? "http://lyrics.example/lyrics/" + v.id : "http://songtexts.example/songtext/" + v.id;
            String[] hrefs = {video, lyrics};
            for (int i = 0; i < hrefs.length; i++) {
                String href = hrefs[i];
                String title = esc(v.title) + (i == 0 ? " - YouTube" : " lyrics");
                results.append(google
                        ? "<div class=\"g\"><h3 class=\"r\"><a href=\"" + href + "\">" + title + "</a></h3></div>"
                        : "<li class=\"b_algo\"><h2><a href=\"" + href + "\">" + title + "</a></h2></li>");
            }
        }
        String body = google ? "<div id=\"search\">" + results + "</div>" : "<ol id=\"b_results\">" + results + "</ol>";
        r.html(200, page(r.param("q", "") + (google ? " - Google Search" : " - Bing"), body));
    }

    /** The lyrics page of a catalog song, in each site's markup (lyrics.example: div.lyrics, songtexts.example: pre#songtext). */
    private static void lyrics(Req r, Catalog c) throws Exception {
        boolean songtexts = r.host.equals("songtexts.example");
        String prefix = songtexts ? "/songtext/" : "/lyrics/";
        Video v = r.path.startsWith(prefix) ? c.video(r.path.substring(prefix.length())) : null;
        if (v == null) {
            r.html(404, page("Not Found", "<p>Not Found</p>"));
            return;
        }
        String text;
        if (v.lyrics == null) {
            text = songtexts ? "<p>Song text not found</p>" : "<p>No lyrics found</p>";
        } else if (songtexts) {
            text = "<pre id=\"songtext\">" + esc(String.join("\n", v.lyrics)) + "</pre>";
        } else {
            text = "<div class=\"lyrics\">" + esc(String.join("<br>", v.lyrics)).replace("&lt;br&gt;", "<br>") + "</div>";
        }
        r.html(200, page(v.title + " lyrics", "<script>var pageViews = 1;</script><h1>" + esc(v.title) + "</h1>" + text));
    }
}
