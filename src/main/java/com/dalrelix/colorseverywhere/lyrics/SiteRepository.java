/*
 * Keeps the shared list of lyrics site configs, parsed from XML. The first getInstance stores the
 * context, creates the storage directory and loads the list. It reads the downloaded Sites.txt
 * when a positive version is saved, and the bundled raw resource otherwise. checkForUpdates asks
 * the server for a version, list link and user agent. It downloads a newer list when the stored
 * one is older or bundled, saves the version and reloads. A downloaded list that fails to parse
 * resets the version and falls back to the bundled one. All state is static, and checkForUpdates
 * relies on getInstance having set context and storageDir.
 */
package com.dalrelix.colorseverywhere.lyrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.response.LyricsFinderVersionResponse;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.JsStringEscaper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SiteRepository {

    private static SiteRepository instance = null;
    /**
     * The list handed out by getSites. loadSites clears it and then replaces the reference.
     */
    private static ArrayList<SiteConfig> sites = new ArrayList<>();
    private static Context context;
    private static int localVersion = 0;
    /**
     * Version announced by the server, compared with the stored VERSION_SITES preference.
     */
    private static int remoteVersion = 0;
    private static java.io.File storageDir;
    /**
     * Sent with lyrics searches and page fetches. checkForUpdates replaces it with the server's
     * decoded value or this same default.
     */
    public static java.lang.String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Safari/537.36";
    private static String remoteSitesLink = "";

    public static SiteRepository getInstance(Context c) {
        if (instance == null) {
            instance = new SiteRepository();
            SiteRepository.context = c;
            // Downloaded site lists are kept as Sites.txt in this directory on external storage.
            storageDir = new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Playtube/DB");
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            // The stored (or bundled) list is there even when the update check never answers.
            loadSites();
        }

        return instance;
    }

    /**
     * Returns the live shared list, not a copy. After a reload, callers must call again to see the
     * new list.
     */
    public ArrayList<SiteConfig> getSites() {
        return sites;
    }

    private static void loadSites() {
        try {
            SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(context);

            String xml = "";
            ArrayList<SiteConfig> newSites = new ArrayList<>();

            StringBuilder sb = new StringBuilder();
            String line;

            // The downloaded file is used only when a positive version is stored and the file
            // exists.
            if ((storage.getInt("VERSION_SITES", 0) > 0) && (new File(storageDir, "Sites.txt").exists())) {
                FileInputStream inputStream = new FileInputStream(new File(storageDir, "Sites.txt"));
                try {
                    // The buffer and reader are sized from available(). An empty file gives size
                    // 0, which BufferedReader rejects, so the load fails and falls back to the
                    // bundled list.
                    char[] buffer = new char[inputStream.available()];
                    BufferedReader readIn = new BufferedReader(new InputStreamReader(inputStream, "utf8"), inputStream.available());
                    int count;
                    while ((count = readIn.read(buffer)) > 0) {
                        sb.append(buffer, 0, count);
                    }
                } finally {
                    inputStream.close();
                }
                xml = sb.toString();
            } else {
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(context.getResources().openRawResource(R.raw.sites)));

                try {
                    // readLine drops line breaks and none are added back, so the bundled XML is
                    // parsed as one line.
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    rd.close();
                }

                xml = sb.toString();
            }

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = factory.newDocumentBuilder();
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(xml));
            Document doc = db.parse(inputSource);
            // Every site element anywhere in the document becomes one config, in document order.
            // findSiteConfig's first match depends on that order.
            NodeList nodes = doc.getElementsByTagName("site");

            String siteUrl, regexToRemoveFromLyrics, stringToReplaceWithBR, croppingRegex, noResultStrings;
            String[] croppingRegexes, noResultStringsList;
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element e1 = (Element) node;
                    Element e2 = (Element) e1.getElementsByTagName("searchurl").item(0);
                    // searchurl is required. If it is missing or empty, the exception escapes to
                    // the outer catch and aborts the whole load, not just this site.
                    siteUrl = e2.getChildNodes().item(0).getNodeValue().trim();
                    // Stored values are escaped. The decoded bytes become a String in the default
                    // charset.
                    byte[] decoded = JsStringEscaper.decodeToBytes(siteUrl);
                    siteUrl = new String(decoded);
                    // Optional fields default to "" or null when absent or undecodable.
                    regexToRemoveFromLyrics = "";
                    try {
                        e2 = (Element) e1.getElementsByTagName("regexToRemoveFromLyrics").item(0);
                        regexToRemoveFromLyrics = e2.getChildNodes().item(0).getNodeValue().trim();
                        decoded = JsStringEscaper.decodeToBytes(regexToRemoveFromLyrics);
                        regexToRemoveFromLyrics = new String(decoded);
                    } catch (Exception ignored) {
                    }
                    stringToReplaceWithBR = "";
                    try {
                        e2 = (Element) e1.getElementsByTagName("stringToReplaceWithBr").item(0);
                        stringToReplaceWithBR = e2.getChildNodes().item(0).getNodeValue().trim();
                        decoded = JsStringEscaper.decodeToBytes(stringToReplaceWithBR);
                        stringToReplaceWithBR = new String(decoded);
                    } catch (Exception ignored) {
                    }
                    croppingRegexes = null;
                    try {
                        e2 = (Element) e1.getElementsByTagName("croppingRegex").item(0);
                        croppingRegex = e2.getChildNodes().item(0).getNodeValue().trim();
                        decoded = JsStringEscaper.decodeToBytes(croppingRegex);
                        croppingRegex = new String(decoded);
                        // Several regexes share one element, separated by "@GGGG@". For example
                        // "a(?<lyrics>.*?)b@GGGG@ c(?<lyrics>.*?)d " becomes ["a(.+?)b",
                        // "c(.+?)d"], with the named group replaced by an unnamed non-empty one.
                        croppingRegexes = croppingRegex.split("@GGGG@");

                        for (int ii = 0; ii < croppingRegexes.length; ii++) {
                            croppingRegexes[ii] = croppingRegexes[ii].replace("(?<lyrics>.*?)", "(.+?)");
                            croppingRegexes[ii] = croppingRegexes[ii].trim();
                        }
                    } catch (Exception e) {
                    }

                    noResultStringsList = null;
                    try {
                        e2 = (Element) e1.getElementsByTagName("noResultStrings").item(0);
                        noResultStrings = e2.getChildNodes().item(0).getNodeValue().trim();
                        decoded = JsStringEscaper.decodeToBytes(noResultStrings);
                        noResultStrings = new String(decoded);
                        noResultStringsList = noResultStrings.split("@GGGG@");

                        for (int ii = 0; ii < noResultStringsList.length; ii++) {
                            noResultStringsList[ii].trim();
                        }
                    } catch (Exception e) {
                    }

                    newSites.add(new SiteConfig(siteUrl, regexToRemoveFromLyrics, noResultStringsList, croppingRegexes));
                }
            }

            // Clearing empties the old list for anyone still holding it. The new list replaces the
            // reference only after parsing has fully succeeded.
            sites.clear();
            sites = (ArrayList<SiteConfig>) newSites.clone();
        } catch (Exception e) {
            try {
                SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(context);
                // Only a downloaded list falls back, once, to the bundled one.
                if (storage.getInt("VERSION_SITES", 0) == 0) {
                    return;
                }
                // With the version at 0, the recursive call reads the bundled resource. If that
                // fails too, the check above returns, so this recursion goes at most one level
                // deep.
                SharedPreferences.Editor editor = storage.edit();
                editor.putInt("VERSION_SITES", 0);
                editor.apply();
                loadSites();
            } catch (Exception ignored) {
            }
        }
    }

    public static void checkForUpdates() {
        // The version request is asynchronous through retrofit. onFailure leaves the current list
        // and user agent unchanged.
        HttpClient.getInstance().requestLyricsFinderVersion(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) {
                // The response is handled on a new thread, so the blocking download, file writes
                // and XML parsing in refreshSites run off the callback thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LyricsFinderVersionResponse data = (LyricsFinderVersionResponse) response.body();
                            String link = data != null ? data.getLink() : null;
                            String version = data != null ? data.getVersion() : null;
                            String ua = data != null ? data.getUseragent() : null;

                            // If any of the three fields is missing, nothing changes.
                            if (link == null || version == null || ua == null) {
                                return;
                            }

                            String decodedUserAgent = null;
                            try {
                                decodedUserAgent = JsStringEscaper.decodeString(ua);
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                            // An empty or undecodable user agent falls back to the built-in
                            // default.
                            SiteRepository.userAgent = AndroidUtils.isNullOrEmpty(decodedUserAgent) ? "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Safari/537.36" : decodedUserAgent;
                            // A non-numeric version throws here, which is caught and logged below.
                            // The user agent has already been updated, but no refresh happens.
                            remoteVersion = Integer.parseInt(version);
                            remoteSitesLink = link;
                            refreshSites();
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }).start();
            }

            // The version is saved only after a successful download, so a failed download is
            // retried on the next check.
            private void refreshSites() {
                if (!isLocalVersionCurrent()) {
                    if (downloadSites()) {
                        saveVersion();
                    }
                }
                // Reloads even when nothing was downloaded.
                loadSites();
            }

            @Override
            public void onFailure(Call call, Throwable e) {

            }
        });
    }

    private static boolean isLocalVersionCurrent() {
        boolean currentVersion = false;
        SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            localVersion = storage.getInt("VERSION_SITES", 0);
            // Current means stored nonzero and at least the remote version. Stored 3 with remote 5
            // triggers a download, and stored 0 (bundled) always does.
            if ((localVersion != 0) && (localVersion >= remoteVersion)) {
                currentVersion = true;
            }
        } catch (Exception ignored) {
        }

        return currentVersion;
    }

    private static boolean downloadSites() {
        boolean success = false;

        try {
            // Returns false for an empty link, null text or any I/O error, and leaves the old file
            // in place in the first two cases.
            if (!TextUtils.isEmpty(remoteSitesLink)) {
                String sites = HttpClient.getInstance().fetchText(remoteSitesLink);
                if (sites != null) {
                    if (!storageDir.exists()) {
                        storageDir.mkdirs();
                    }

                    java.io.FileOutputStream fstream = new FileOutputStream(new File(storageDir, "Sites.txt"));
                    // An empty download gives a buffer size of 0, which BufferedWriter rejects, so
                    // downloadSites returns false.
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fstream, "utf8"), sites.length());

                    try {
                        out.write(sites);
                    } finally {
                        out.close();
                    }

                    success = true;
                }
            }
        } catch (Exception ignored) {
        }

        return (success);
    }

    private static void saveVersion() {
        try {
            SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = storage.edit();
            // apply updates the in-memory preferences at once, so the loadSites that follows in
            // refreshSites already reads the new version and picks the downloaded file.
            editor.putInt("VERSION_SITES", remoteVersion);
            editor.apply();
        } catch (Exception ignored) {
        }
    }
}
