/*
 * Creates a private playlist with one POST and then acts on the outcome. doInBackground sends the
 * name passed as its first argument. It records in fields whether the call succeeded, whether a
 * 401 asked for signup, and the response body. onPostExecute reads those fields and either saves
 * the returned playlist locally and adds sourceFile to it, or shows the not-signed-in dialog. The
 * fields are never reset, so they always describe the most recent run.
 */
package com.dalrelix.colorseverywhere.model;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.ServerFileUrls;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager3;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePlaylistTask extends NetworkExecutors {

	private YouTubeFile sourceFile;
	/**
	 * Written by createPlaylistRemote and read by finishCreate. Any status other than 200, 201 or
	 * 401 leaves both flags false, so finishCreate only dismisses the dialog.
	 */
	private boolean succeeded = false, signupRequired = false;
	private String responseBody = null;

	public CreatePlaylistTask(YouTubeFile sourceFile) {
		this.sourceFile = sourceFile;
	}

    @Override
    protected Object doInBackground(Object[] objects) {
        // objects[0] must be the playlist name as a String. This cast sits outside the try in
        // createPlaylistRemote, so a wrong type is not logged there.
        return createPlaylistInBackground((String) objects[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
        finishCreate((Void) o);
    }

	protected Void createPlaylistInBackground(String... params) {
		return createPlaylistRemote(params);
	}

	private Void createPlaylistRemote(String... params) {

		try {
			String postUrl = ServerFileUrls.buildAddPlaylistUrl(YouTubeAccountManager.getInstance().accessToken);
			String playlistName_md = params[0];
			// JSONObject.quote escapes the name, so a title such as My "mix" becomes "My \"mix\""
			// inside the body instead of breaking the JSON.
			String jsonBody = "{\"status\":{\"privacyStatus\":\"private\"},\"snippet\":{\"title\":" + JSONObject.quote(playlistName_md) + ",\"description\":\"\"}}";
			HashMap<String, String> optionsObject = new HashMap<>();
			optionsObject.put("url", postUrl);
			optionsObject.put("Content-Type", "application/json");
			optionsObject.put("body", jsonBody);
			optionsObject.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:28.0) Gecko/20100101 Firefox/28.0");
			retrofit2.Response<String> response = HttpClient.getInstance().post(optionsObject);
			int httpStatusCode = response.code();
            responseBody = response.body();
			// Both 201 and 200 count as success.
			if (httpStatusCode == HttpURLConnection.HTTP_CREATED) {
				succeeded = true;
			} else if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				succeeded = true;
			} else if (httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				// If the 401 response has no error body, the exception is caught below and no flag
				// is set.
				String errorStream = response.errorBody().string();
				if (isSignupRequiredError(errorStream)) {
					signupRequired = true;
				} else {
					// A 401 without the signup reason passes the name and file on to
					// createPlaylistWithAuth.
					YouTubeAccountManager.getInstance().createPlaylistWithAuth(params[0], sourceFile);
				}
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		GuiManager.getInstance().dismissAddToPlaylist();
	}

	protected void finishCreate(Void result) {
		super.onPostExecute(result);
		GuiManager.getInstance().dismissAddToPlaylist();
		// savePlaylist parses responseBody, so success with an empty body skips saving.
		if (succeeded && !AndroidUtils.isNullOrEmpty(responseBody)) {
			savePlaylist();
		} else if (signupRequired) {
			GuiManager.getInstance().showNotSignedInDialog();
		}
	}

	private void savePlaylist() {
		try {
			// Expects an object with a top-level id and snippet.title. A missing key throws
			// JSONException, which is logged, and nothing is stored.
			JSONObject responseObject = new JSONObject(responseBody);
			JSONObject snippet = responseObject.getJSONObject("snippet");
			String newId = responseObject.getString("id");
			String newVideoName = snippet.getString("title");
			Playlist playlist = new Playlist(newId, newVideoName, Playlist.TYPE_YOUTUBE);
			PlaylistManager3.getInstance().addPlaylist(playlist);
			// The playlist is stored first; then sourceFile, when given, is added to it.
			if (sourceFile != null) {
				YouTubeAccountManager.getInstance().addVideoToPlaylist(sourceFile, playlist);
			}
		} catch (JSONException e) {
			ErrorLogger.logException(e);
		}
	}

	private boolean isSignupRequiredError(String response) {
		boolean result = false;
		try {
			// String.valueOf turns a null body into the text null, which is not a JSON object.
			// Parsing then fails, is logged, and the method returns false.
			JSONObject json = new JSONObject(String.valueOf(response));
			// Only the first entry of error.errors is checked, and its reason is compared ignoring
			// case.
			result = json.getJSONObject("error")
					.getJSONArray("errors")
					.getJSONObject(0)
					.getString("reason").equalsIgnoreCase("youtubeSignupRequired");
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		return result;
	}
}
