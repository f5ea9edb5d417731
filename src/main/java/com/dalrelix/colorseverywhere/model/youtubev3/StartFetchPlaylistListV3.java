/*
 * Collects videos from a playlist or a channel as a background task, paging through list results
 * and fetching details for each page's ids. Each loop pass requests one page with the current
 * token, joins its video ids into a comma list, fetches and parses their details, and appends
 * them. The callback is invoked from doInBackground with the collected list, or with null when
 * nothing was found.
 */
package com.dalrelix.colorseverywhere.model.youtubev3;

import android.text.TextUtils;

import com.dalrelix.colorseverywhere.login.ServerFileUrls;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.networking.response.YouTubeVideosSearchResponse;
import com.dalrelix.colorseverywhere.util.AndroidUtils;

import java.util.ArrayList;

public class StartFetchPlaylistListV3 extends NetworkExecutors<Void, Void, Void> {
	public enum FetchType {
		CHANNEL, PLAYLIST
	}

	public interface FinishFetchPlaylistListV3 {
		void callback(ArrayList<YouTubeFile> files);
	}

	private String playlistId;
	private String devKey;
	private int maxResults;
	private FinishFetchPlaylistListV3 finishCallback;
	private FetchType type;

	public StartFetchPlaylistListV3(FetchType type, String playlistId, String devKey, int maxResults, FinishFetchPlaylistListV3 finishCallback) {
		this.maxResults = maxResults;
		this.playlistId = playlistId;
		this.devKey = devKey;
		this.type = type;
		this.finishCallback = finishCallback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		ArrayList<YouTubeFile> resultList = new ArrayList<>();
		// Starts empty for the first request and is replaced by each response's next-page token.
		String pageToken = "";
		boolean finished = false;
		while (!finished) {
			YouTubeVideosSearchResponse videosSearchResponse = null;
			if (type == FetchType.PLAYLIST) {
				String playlistUrl = ServerFileUrls.buildPlaylistItemsUrl(playlistId, devKey, pageToken);
				videosSearchResponse = HttpClient.getInstance().searchPlaylistItems(playlistUrl, "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:18.0) Gecko/20100101 Firefox/18.0");
			} else if (type == FetchType.CHANNEL) {
				String channelUrl = ServerFileUrls.buildChannelSearchUrl(playlistId, devKey, pageToken);
				channelUrl += "&order=date";
				videosSearchResponse = HttpClient.getInstance().searchChannelItems(channelUrl, "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:18.0) Gecko/20100101 Firefox/18.0");
			}

			// A null response, or a type that matched neither branch, leaves queryIds null and
			// ends the loop.
			String queryIds = null;
			if (videosSearchResponse != null) {
				pageToken = videosSearchResponse.getNextPageToken();
				queryIds = YTAccountV3Parser.getVideoIdString(videosSearchResponse.getVideosIds());
			}


			// A page with no ids also ends paging, even if it carried a next token.
			if (TextUtils.isEmpty(queryIds)) {
				finished = true;
				continue;
			}
			String detailUrl = ServerFileUrls.buildVideoDetailsUrl(devKey, queryIds);
			ArrayList<YouTubeFile> videosList = YouTubeV3Parser.parseVideoResults(HttpClient.getInstance().fetchVideoDetails(detailUrl, "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:18.0) Gecko/20100101 Firefox/18.0"), null);
			if (videosList != null && videosList.size() != 0) {
				resultList.addAll(videosList);
			}
			// Keeps paging only while a next token exists and fewer videos than maxResults are
			// held; e.g. maxResults 50 with 30 collected continues. Whole pages are added, so the
			// list can exceed maxResults.
			if (!AndroidUtils.isNullOrEmpty(pageToken) && (maxResults > resultList.size())) {
				continue;
			}
			finished = true;
		}
		// An empty result is reported as null rather than an empty list.
		if (resultList.size() == 0) {
			finishCallback.callback(null);
		} else {
			finishCallback.callback(resultList);
		}
		return null;
	}
}
