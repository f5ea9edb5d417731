/*
 * Shows song lyrics for a YouTubeFile in a WebView. loadLyrics first tries LyricsCache, then
 * starts a LyricsTask on the NetworkExecutors pool when a network is connected, and otherwise
 * shows an offline message. The task searches Google or Bing, collects result links, fetches the
 * first link whose domain matches a SiteConfig from SiteRepository and crops the lyrics out with
 * that site's regexes. If that fails it tries the other engine once. Found lyrics are wrapped in
 * the CSS page, displayed and saved to the cache, and every page is shown through
 * webView.loadData.
 */
package com.dalrelix.colorseverywhere.lyrics;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.webkit.WebView;

import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LyricsLoader {

    /**
     * Engine ids passed to scanSearchResults so it knows which engine to fall back to.
     * doInBackground compares the lyrics mode against GOOGLE_ENGINE.
     */
    public static int BING_ENGINE = 0;
    public static int GOOGLE_ENGINE = 1;

    /**
     * Page template whose single %s receives the body HTML. Messages and lyrics alike get white
     * text on the WebView's transparent background.
     */
    private static final String CSS = "<html><head><style type=\"text/css\">"
            + "body {text-color:gray;color:white;font-family: Ariel;}"
            + "</style></head><body>%s</body></html>";

    private static final String STRING_NO_INTERNET_CONNECTION = "<br><br>Internet connection required.";
    private static final String STRING_DIDNT_FIND_LYRICS = "<br><br>Sorry, Could not find lyrics.";

    private WebView webView;
    private YouTubeFile currentFile;
    private String lyricsText = null;
    private ArrayList<String> foundUrls = new ArrayList<>();

    /**
     * The last started search, kept so the next loadLyrics can cancel it.
     */
    private NetworkExecutors<Integer, Void, Void> lyricsTask;
    private static final String m_GoogleUrl = "https://www.google.co.il/search?q=";
    private static final String m_BingUrl = "http://www.bing.com/search?q=";
    private static final String SiteRegexToRemove1 = "www.+?(com|net|org|co.il)/{0,1}";
    private static final String SiteRegexToRemove2 = "http://.+?(com|net|org|co.il)/{0,1}";
    private ArrayList<SiteConfig> siteConfigs;

    /**
     * Sets up transparent, zoomable UTF-8 display and takes the site list. The first
     * SiteRepository.getInstance call is what loads that list.
     */
    public LyricsLoader(WebView webView) {
        this.webView = webView;

        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setUserAgentString("Chrome");

        siteConfigs = SiteRepository.getInstance(webView.getContext()).getSites();
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
    }

    public void loadLyrics(YouTubeFile file) {
        this.currentFile = file;

        // A newer request wins: the running task is cancelled and the outer results are reset
        // before the new lookup.
        if (lyricsTask != null) {
            foundUrls = new ArrayList<>();
            lyricsText = null;
            lyricsTask.cancel(true);
        }

        // A cache hit is already a complete styled page saved by onPostExecute, so it is shown
        // without the CSS wrapper and without any network use.
        lyricsText = LyricsCache.readLyrics(currentFile);
        if (lyricsText != null) {
            webView.loadData(lyricsText, "text/html; charset=UTF-8", "UTF-8");
        } else if (isNetworkAvailable()) {
            // The task copies currentFile when it is constructed, so it keeps searching for this
            // file even if loadLyrics is called again for another.
            lyricsTask = new LyricsTask().executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR);
        } else {
            String noInternet = String.format(CSS, STRING_NO_INTERNET_CONNECTION);
            webView.loadData(noInternet, "text/html; charset=UTF-8", "UTF-8");
        }
    }

    /* ################################### private methods ################################### */

    private boolean isNetworkAvailable() {
        // Offline means there is no active network, or the active one reports it is not connected.
        ConnectivityManager cm = (ConnectivityManager) webView.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null) {
            return false;
        } else if (!activeNetwork.isConnected()) {
            return false;
        }

        return true;
    }

    /**
     * Returns the first config, in list order, whose siteDomain occurs anywhere in the URL, or
     * null for a null URL or no match. Because this is a substring test, a link that carries a
     * configured domain inside its query string also matches.
     */
    private SiteConfig findSiteConfig(String url) {
        if (url != null) {
            for (SiteConfig siteConfig : siteConfigs) {
                if (url.contains(siteConfig.siteDomain)) {
                    return siteConfig;
                }
            }
        }
        return null;
    }

    /* ################################### Lyrics Task ################################### */

    class LyricsTask extends NetworkExecutors<Integer, Void, Void> {

        /**
         * Captured at construction, so changes to the outer field made after this task was created
         * do not affect it.
         */
        private final YouTubeFile currentFile = LyricsLoader.this.currentFile;
        private String lyricsText = null;
        private final ArrayList<String> foundUrls = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            String html = String.format(CSS, "<br><br>Searching for lyrics");
            webView.loadData(html, "text/html; charset=UTF-8", "utf-8");
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                // Only GOOGLE_ENGINE selects Google first; any other mode starts with Bing.
                if (ServerManager.getInstance().getLyricsMode() == GOOGLE_ENGINE) {
                    searchGoogle(currentFile, false);
                } else {
                    searchBing(currentFile, false);
                }
            } catch (Exception ignored) {
                lyricsText = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The literal text "null" also counts as no result.
            if (lyricsText != null && !lyricsText.equals("null")) {
                lyricsText = String.format("<br><br>%s<br><br>", lyricsText);
                String html = String.format(CSS, lyricsText);
                webView.loadData(html, "text/html; charset=UTF-8", "UTF-8");
                // The cache gets the full styled page, which loadLyrics later shows as is. An
                // existing cache entry is kept, not overwritten.
                LyricsCache.saveLyrics(currentFile, html);
            } else {
                String html = String.format(CSS, STRING_DIDNT_FIND_LYRICS);
                webView.loadData(html, "text/html; charset=UTF-8", "UTF-8");
            }
        }

        /**
         * Builds a Bing query from the title, gathers result links into foundUrls and hands them
         * to scanSearchResults. The outcome is left in lyricsText and the return value is always
         * null. retry marks the second-engine attempt so it does not fall back again.
         */
        private String searchBing(YouTubeFile file, boolean retry) {
            foundUrls.clear();
            String lyricsLink;

            String toSearch = file.getTitle();
            try {
                toSearch = toSearch.replaceAll(SiteRegexToRemove1, "");
                toSearch = toSearch.replaceAll(SiteRegexToRemove2, "");
            } catch (Exception ignored) {
            }

            // Worked example: "Artist_Name - Song (Live)" becomes "Artist Name - Song (Live)
            // lyrics". After the URL prefix and the site exclusion are added, spaces turn into
            // '+', giving "…q=Artist+Name+-+Song+(Live)+lyrics++-site:youtube.com".
            String links = String.format("%s lyrics", toSearch).replace("_", " ");
            links = m_BingUrl + links.replace("&", "%26");
            links = String.format("%s +-site:youtube.com", links).replace(" ", "+");
            links = links.trim();
            links = links.replace("&", "%26");
            try {
                // Cuts from the first '(' through the last ')'. For example "Song+(Live)+lyrics"
                // becomes "Song++lyrics". With no '(' present, substring(0, -1) throws and the
                // query is left unchanged.
                links = links.substring(0, links.indexOf('(')) + links.substring(links.lastIndexOf(')') + 1, links.length());
            } catch (Exception ignored) {
            }
            try {
                // The same cut for a bracketed part such as "[HD]".
                links = links.substring(0, links.indexOf('[')) + links.substring(links.lastIndexOf(']') + 1, links.length());
            } catch (Exception ignored) {
            }
            try {
                // Uses SiteRepository.userAgent, which checkForUpdates can replace with a
                // server-supplied value.
                String html = HttpClient.getInstance().fetchHtmlSync(links, SiteRepository.userAgent);
                Pattern pattern = Pattern.compile("(?i)<div class=\"b_title\"><h2><a href=\"(.+?)\"");
                Matcher matcher = pattern.matcher(html);
                while (matcher.find()) {
                    // group() is the whole match, so the known prefix and the quote marks are
                    // removed to leave only the link.
                    lyricsLink = matcher.group();
                    lyricsLink = lyricsLink.replace("<div class=\"b_title\"><h2><a href=\"", "");
                    lyricsLink = lyricsLink.replace("\"", "");
                    foundUrls.add(lyricsLink);
                }

                pattern = Pattern.compile("(?i)<li class=\"b_algo\"><h2><a href=\"(.+?)\"");
                matcher = pattern.matcher(html);
                while (matcher.find()) {
                    lyricsLink = matcher.group();
                    lyricsLink = lyricsLink.replace("<li class=\"b_algo\"><h2><a href=\"", "");
                    // Turns the escaped "&amp;" in result links into "&".
                    lyricsLink = lyricsLink.replace("amp;", "");
                    lyricsLink = lyricsLink.replace("\"", "");
                    foundUrls.add(lyricsLink);
                }

                // With no links there are no lyrics, and there is also no fallback to Google,
                // because only scanSearchResults switches engines.
                if (foundUrls.size() > 0) {
                    scanSearchResults(BING_ENGINE, retry);
                } else {
                    lyricsText = null;
                }
            } catch (Exception ignored) {
                lyricsText = null;
            }
            return null;
        }

        /**
         * Follows the same steps as searchBing but against Google, using Google's result-heading
         * pattern. The query has no extra '+' before "-site:".
         */
        private String searchGoogle(YouTubeFile file, boolean retry) {
            foundUrls.clear();
            String lyricsLink;

            String toSearch = file.getTitle();
            try {
                toSearch = toSearch.replaceAll(SiteRegexToRemove1, "");
                toSearch = toSearch.replaceAll(SiteRegexToRemove2, "");
            } catch (Exception ignored) {
            }

            String links = String.format("%s lyrics", toSearch).replace("_", " ");
            links = m_GoogleUrl + links.replace("&", "%26");
            links = String.format("%s -site:youtube.com", links).replace(" ", "+");
            links = links.trim();
            links = links.replace("&", "%26");
            try {
                links = links.substring(0, links.indexOf('(')) + links.substring(links.lastIndexOf(')') + 1, links.length());
            } catch (Exception ignored) {
            }
            try {
                links = links.substring(0, links.indexOf('[')) + links.substring(links.lastIndexOf(']') + 1, links.length());
            } catch (Exception ignored) {
            }
            try {
                String html = HttpClient.getInstance().fetchHtmlSync(links, SiteRepository.userAgent);
                Pattern pattern = Pattern.compile("(?i)<h3 class=\"r\"><a href=\"(.+?)\"");
                Matcher matcher = pattern.matcher(html);
                while (matcher.find()) {
                    lyricsLink = matcher.group();
                    lyricsLink = lyricsLink.replace("<h3 class=\"r\"><a href=\"", "");
                    lyricsLink = lyricsLink.replace("\"", "");
                    foundUrls.add(lyricsLink);
                }

                if (foundUrls.size() > 0) {
                    scanSearchResults(GOOGLE_ENGINE, retry);
                } else {
                    lyricsText = null;
                }
            } catch (Exception ignored) {
                lyricsText = null;
            }
            return null;
        }

        /**
         * Tries the collected links in order until one yields cropped lyrics, leaving the result
         * in lyricsText or null. If no link yields lyrics, it falls back to the other engine once.
         */
        private void scanSearchResults(int SearchEngine, boolean retry) {
            // Re-reads the list on each scan. loadSites clears the old list object, so a reference
            // held since the constructor may have been emptied by a reload.
            siteConfigs = SiteRepository.getInstance(webView.getContext()).getSites();

            boolean foundProper = false;
            for (int ii = 0; ii < foundUrls.size(); ii++) {
                if (foundProper) {
                    break;
                }

                String s = foundUrls.get(ii);
                try {
                    s = s.replace("&amp;", "&");
                } catch (Exception ignored) {
                }

                // YouTube result pages are never fetched.
                if (s.startsWith("http://www.youtube") ||
                        s.startsWith("https://www.youtube")) {
                    continue;
                }

                SiteConfig config = findSiteConfig(s);

                if ((s != null) && (!s.equals("")) && (config != null)) {
                    lyricsText = null;
                    String path = s;

                    if (path.contains("http://")) {
                        path = path.substring(path.lastIndexOf("http://"));
                    }

                    lyricsText = HttpClient.getInstance().fetchHtmlSync(path, SiteRepository.userAgent);

                    if (lyricsText != null) {
                        // Java's '.' does not match line breaks. Turning them into "<br />" lets a
                        // cropping regex such as "(.+?)" span several lines of the page.
                        lyricsText = lyricsText.replace("\r\n", "<br />");
                        lyricsText = lyricsText.replace("\n", "<br />");

                        // Pages of 40 characters or fewer are treated as no result.
                        if (lyricsText.length() > 40) {
                            // Regexes are tried in order, and the first match of the first pattern
                            // that compiles and matches wins. A pattern that fails to compile is
                            // skipped.
                            for (String regex : config.croppingRegexes) {
                                if (!foundProper) {
                                    Matcher m;
                                    try {
                                        Pattern p = Pattern.compile(regex);
                                        m = p.matcher(lyricsText);
                                        if ((p == null) || (m == null)) {
                                            continue;
                                        }
                                    } catch (Exception ignored) {
                                        continue;
                                    }
                                    while (m.find()) {
                                        if (!foundProper) {
                                            // Html.fromHtml renders the matched HTML, including
                                            // the "<br />" added above, to plain text with real
                                            // line breaks. Those are then turned back into "<br
                                            // />" for the WebView.
                                            lyricsText = Html.fromHtml(m.group()).toString();
                                            try {
                                                lyricsText = lyricsText.replaceAll("/>", "");
                                            } catch (Exception ignored) {
                                            }
                                            try {
                                                lyricsText = lyricsText.replaceAll("\r\n", "<br />");
                                            } catch (Exception ignored) {
                                            }
                                            try {
                                                lyricsText = lyricsText.replaceAll("\n", "<br />");
                                            } catch (Exception ignored) {
                                            }

                                            foundProper = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            foundProper = false;
                        }

                        // A page that yields nothing clears lyricsText, so the loop moves on to
                        // the next link.
                        if (!foundProper) {
                            lyricsText = null;
                        }
                    }
                }
            }

            // Runs only after every link has failed. The other engine is searched with retry set,
            // so one task performs at most two searches.
            if ((lyricsText == null) && (!retry)) {
                if (SearchEngine == GOOGLE_ENGINE) {
                    searchBing(currentFile, true);
                } else {
                    searchGoogle(currentFile, true);
                }
            }
        }
    }
}
