/*
 * Fetches the iTunes top songs RSS feed as JSON through Volley and delivers parsed Top100Video
 * lists to a Handler. On the first getInstance call the singleton picks a store country code from
 * CountryManager, falling back to us. It then loads genre ids and names from bundled raw XML and
 * puts a TOP 100 entry with a sentinel id first. Callers choose a genre by name or id, and
 * fetchTop100ByGenreId builds the URL from the country code and that genre. The response is parsed
 * into ranked entries and posted as TOP_100_SUCCESS, or TOP_100_FAILED on an error or an empty
 * result.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.RequestQueueHolder;
import com.dalrelix.colorseverywhere.model.CountryManager;
import com.dalrelix.colorseverywhere.model.Genre;
import com.dalrelix.colorseverywhere.model.Top100Video;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Loads the iTunes top 100 songs feed, optionally filtered by genre.
 */
public class ITunesTop100Loader {

	/**
	 * Used as the last path segment so the feed comes back as JSON, the format parseTop100Feed
	 * expects.
	 */
	private static final String DATA_RETURN_TYPE = "json";

	// iTunes RSS feed for the top 100 songs of a store country
	private static final String BASE_ITUNES_URL = "http://itunes.apple.com/%s/rss/topSongs/limit=100/%s";

	private static final String COUNTRY = "usa";
	private static final String CC = "us";

	/**
	 * Set by loadGenres from the bundled country list when countryCode is not us, stored lowercase
	 * with spaces removed, so a name "New Zealand" becomes "newzealand".
	 */
	private static String countryName = COUNTRY;

	/**
	 * Static and shared; detectCountryCode sets it before any fetch, and it becomes the first path
	 * segment of every feed URL.
	 */
	private static String countryCode = CC;

	/**
	 * Values for Message.what posted to the caller's handler; Top100Fragment treats anything other
	 * than TOP_100_SUCCESS as no results.
	 */
	public static final int TOP_100_SUCCESS = 122;
	public static final int TOP_100_FAILED = 123;

	/**
	 * Genre id then return type, so id 14 formats as genre=14/json.
	 */
	private static final String GENRE_STRING = "genre=%s/%s";

	/**
	 * Static singleton instance of {@link ITunesTop100Loader}
	 */
	private static ITunesTop100Loader instance;

	/**
	 * Genres loaded from the bundled genre list
	 */
	private ArrayList<Genre> genres = new ArrayList<Genre>();

	/**
	 * Singleton static constructor for creating and obtaining a handle on the
	 * {@link ITunesTop100Loader}
	 */
	public static ITunesTop100Loader getInstance() {
		if (instance == null) {
			instance = new ITunesTop100Loader();

			// Must run before loadGenres, which reads countryCode to decide whether to look up a
			// country name.
			instance.detectCountryCode();

			instance.loadGenres();
		}
		return instance;
	}

	/**
	 * Keeps the detected code only when it matches a listed code ignoring case, and stores it
	 * exactly as detected. Any exception, such as a null detected code, is logged and leaves
	 * countryCode unchanged (us by default).
	 */
	private void detectCountryCode() {
		try {
			String countryCodeDetected = CountryManager.getInstance().getCountry();
			String[] supportedCountries = { "ar", "au", "at", "be", "bo", "bn", "br", "bg", "kh", "cr", "cy", "cz", "dk", "do", "ec", "sv", "ee", "fr",
					"fi", "de", "gr", "hn", "hk", "hu", "ie", "it", "lv", "lt", "lu", "nl", "nz", "ni", "no", "pa", "py", "pe", "pl", "ph", "pt", "ro",
					"sg", "sk", "si", "es", "lk", "se", "ch", "tw", "th", "us", "ve", "vn", "gb", "gp", "mx", "gt", "il", CC };
			boolean supported = false;
			for (int i = 0; i < supportedCountries.length; i++) {
				if (countryCodeDetected.equalsIgnoreCase(supportedCountries[i])) {
					supported = true;
					break;
				}
			}
			if (supported) {
				countryCode = countryCodeDetected;

			} else {
				countryCode = CC;
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Sentinel genre id meaning no genre filter; fetchTop100ByGenreId leaves out the genre segment
	 * when it sees it.
	 */
	private static final int ITUNES_API_GENRE_TYPE_All = 222222;

	/**
	 * Reads the bundled genre list into genres and puts a "TOP 100" entry first. Any failure is
	 * logged and ends loading, which can leave the list partly filled and without that entry.
	 */
	private void loadGenres() {
		try {
			// The country list is read only outside the us store; the first country whose trimmed
			// code equals countryCode exactly sets countryName and ends the scan.
			if (!countryCode.equals(CC)) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(GuiManager.getInstance().getActivity().getResources()
						.openRawResource(R.raw.xmlfile)));
				StringBuilder builder = new StringBuilder();
				String aux = "";
				try {
					// readLine drops line breaks, so the lines are joined with no separator
					// between them.
					while ((aux = reader.readLine()) != null) {
						builder.append(aux);
					}
				} finally {
					reader.close();
				}
				String xmlString = builder.toString();
				
				DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				InputSource inputSource = new InputSource();
				inputSource.setCharacterStream(new StringReader(xmlString.toString()));
				Document doc = documentBuilder.parse(inputSource);
				NodeList nList = doc.getElementsByTagName("country");
				for (int temp = 0; temp < nList.getLength(); temp++) {
					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) nNode;
						// Takes the first code and name child of each country; an entry missing
						// either one throws and aborts the whole genre load, because the catch
						// encloses everything.
						Element countryCodeNode = (Element) eElement.getElementsByTagName("code").item(0);
						String cc = countryCodeNode.getChildNodes().item(0).getNodeValue().trim();
						
						Element countryNameNode = (Element) eElement.getElementsByTagName("name").item(0);
						String countryText = countryNameNode.getChildNodes().item(0).getNodeValue().trim();
						if (cc.equals(countryCode)) {
							countryName = countryText.toLowerCase().replace(" ", "");
							break;
						}
					}
				}
			}

			// The genre list itself is read for every country, including us.
			BufferedReader reader = new BufferedReader(new InputStreamReader(GuiManager.getInstance().getActivity().getResources()
					.openRawResource(R.raw.usa)));

			StringBuilder builder = new StringBuilder();
			builder.toString();
			String aux = "";
			try {
				while ((aux = reader.readLine()) != null) {
					builder.append(aux);
				}
			} finally {
				reader.close();
			}
			String xmlString = builder.toString();

			try {
				// &#39; must be replaced before bare ampersands. Otherwise the second replacement
				// would turn it into "@gg@#39;" and the apostrophe could not be restored. After
				// both replacements the parser sees no ampersand.
				xmlString = xmlString.replaceAll("&#39;", "@g@");
			} catch (Exception e) {
			}
			try {
				xmlString = xmlString.replaceAll("&", "@gg@");
			} catch (Exception e) {
			}

			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(xmlString.toString()));
			Document doc = documentBuilder.parse(inputSource);
			// Each Genre element yields one entry, in document order, from its first name and id
			// children; the placeholder tokens in the name are turned back into an apostrophe and
			// an ampersand.
			NodeList nList = doc.getElementsByTagName("Genre");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					Element name = (Element) eElement.getElementsByTagName("name").item(0);
					String genre = name.getChildNodes().item(0).getNodeValue().trim();
					Element id = (Element) eElement.getElementsByTagName("id").item(0);
					String idString = id.getChildNodes().item(0).getNodeValue().trim();
					try {
						genre = genre.replaceAll("@g@", "'");
					} catch (Exception e) {
					}
					try {
						genre = genre.replaceAll("@gg@", "&");
					} catch (Exception e) {
					}
					genres.add(new Genre(idString, genre));
				}
			}
			// Added at index 0 after parsing so that, when present, the unfiltered chart is the
			// first genre; a parsing failure skips this line.
			genres.add(0, new Genre(String.valueOf(ITUNES_API_GENRE_TYPE_All), "TOP 100"));
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Matches names ignoring case, and the loop does not stop at a match, so with duplicate names
	 * the last one wins. An unknown name sends nothing to the handler, and a non-numeric id throws
	 * from parseInt.
	 */
	public void fetchTop100ByGenreName(String genreName, Handler responseHandler) {
		String id = "";
		for (Genre genre : genres) {
			if (genre.name.equalsIgnoreCase(genreName.toLowerCase())) {
				id = genre.id;
			}
		}
		if (!id.equals("")) {
			ITunesTop100Loader.getInstance().fetchTop100ByGenreId(Integer.parseInt(id), responseHandler);
		}
	}

	public void fetchTop100ByGenreId(int genreId, final Handler responseHandler) {
		String url;
		// Genre id 14 with country us gives a feed path ending in
		// /us/rss/topSongs/limit=100/genre=14/json; the sentinel gives one ending in
		// /limit=100/json.
		if (genreId != ITUNES_API_GENRE_TYPE_All) {
			String genre = String.format(GENRE_STRING, genreId, DATA_RETURN_TYPE);
			url = String.format(BASE_ITUNES_URL, countryCode, genre);
		} else {
			url = String.format(BASE_ITUNES_URL, countryCode, DATA_RETURN_TYPE);
		}
		if (!AndroidUtils.isNullOrEmpty(url)) {
			StringRequest request = null;
			// Parsing happens inside the response callback. A null or empty parse result posts
			// TOP_100_FAILED with a null obj, as a network error does; with a null handler the
			// result is dropped.
			request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
				@Override
				public void onResponse(Object response) {
					String result = (String) response;
					handleResponse(result);
				}

				public void handleResponse(String response) {
					ArrayList<Top100Video> vids = parseTop100Feed(response);
					if (vids != null && vids.size() > 0) {
						Message message = new Message();
						message.what = TOP_100_SUCCESS;
						message.obj = vids;
						if (responseHandler != null) {
							responseHandler.sendMessage(message);
						}
					} else {
						Message message = new Message();
						message.what = TOP_100_FAILED;
						message.obj = null;
						if (responseHandler != null) {
							responseHandler.sendMessage(message);
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Message message = new Message();
					message.what = TOP_100_FAILED;
					message.obj = null;
					if (responseHandler != null) {
						responseHandler.sendMessage(message);
					}
				}
			});
			// The shared tag lets every pending top-100 request be cancelled together through the
			// queue.
			request.setTag(RequestQueueHolder.top100CacheKey);
			RequestQueueHolder.requestQueue.add(request);
		}
	}

	/**
	 * Gives null for empty input or any parse failure, and an empty list when every entry lacks a
	 * name, a title or a category label.
	 */
	private ArrayList<Top100Video> parseTop100Feed(String json) {

		if (AndroidUtils.isNullOrEmpty(json)) {
			return null;
		}

		try {
			ArrayList<Top100Video> searchResults = new ArrayList<Top100Video>();
			String label;

			Gson gson = new Gson();
			FeedWrapper grandJson = gson.fromJson(json, FeedWrapper.class);
			// If the feed has no entry array, Gson leaves entries null; iterating it then throws
			// into the catch, which returns null.
			ArrayList<Object> trackEntries = grandJson.feed.entries;
			// for each item returned
			int position = 0;
			for (Object featured : trackEntries) {
				// A single entry missing its title, im:name, category or im:image throws and
				// discards the whole result, not only that entry.
				LinkedTreeMap entry = (LinkedTreeMap) featured;
				LinkedTreeMap title = (LinkedTreeMap) entry.get("title");
				LinkedTreeMap rating = (LinkedTreeMap) entry.get("im:name");
				LinkedTreeMap category = (LinkedTreeMap) entry.get("category");
				LinkedTreeMap attributes = (LinkedTreeMap) category.get("attributes");
				ArrayList<LinkedTreeMap> image = (ArrayList<LinkedTreeMap>) entry.get("im:image");
				String parsedRating = (String) rating.get("label");
				String parsedTitle = (String) title.get("label");
				String parsedChannel = (String) attributes.get("label");

				// prefer the image with height 60, otherwise fall back to the
				// first one
				label = null;
				// With image heights 55, 60 and 170 the second image's URL is taken; if none has
				// height 60, the first image's label is used.
				if (image.size() > 0) {
					for (LinkedTreeMap thumb : image) {
						try {
							attributes = (LinkedTreeMap) thumb.get("attributes");
							String size = (String) attributes.get("height");
							if (!AndroidUtils.isNullOrEmpty(size) && size.equalsIgnoreCase("60")) {
								label = (String) thumb.get("label");
								break;
							}
						} catch (Exception e) {
							ErrorLogger.logException(e);
						}
					}
					if (AndroidUtils.isNullOrEmpty(label)) {
						label = (String) image.get(0).get("label");
					}
				}

				// keep only entries that have a name, a title and a category
				if (!AndroidUtils.isNullOrEmpty(parsedRating) && !AndroidUtils.isNullOrEmpty(parsedTitle) && !AndroidUtils.isNullOrEmpty(parsedChannel)) {
					// position grows only for kept entries, so ranks run 1, 2, 3 with no gaps even
					// when entries are skipped.
					Top100Video ytf = new Top100Video( parsedTitle, parsedChannel, label, ++position);
					ytf.rating = parsedRating;
					searchResults.add(ytf);
				}
			}
			return searchResults;
		} catch (Exception exce) {
			ErrorLogger.logMessage("Error parsing top 100 : " + exce.getMessage());
			return null;
		}
	}

	/**
	 * Gson maps only feed.entry; its items stay untyped LinkedTreeMap objects.
	 */
	public class FeedWrapper {

		@SerializedName("feed")
		public FeedEntries feed;

	}

	public class FeedEntries {

		@SerializedName("entry")
		public ArrayList<Object> entries;

	}

	/**
	 * Hands out the live list, so a caller's changes affect later lookups by name.
	 */
	public ArrayList<Genre> getGenres() {
		return genres;
	}

	public void setGenres(ArrayList<Genre> genres) {
		this.genres = genres;
	}

}
