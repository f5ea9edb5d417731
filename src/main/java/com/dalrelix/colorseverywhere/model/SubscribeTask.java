/*
 * Posts a subscription to a channel on a background thread through NetworkExecutors and reports
 * the outcome to a SubscribeCallback. doInBackground calls subscribeInBackground and then
 * subscribe, which sends the request and records the result in fields. onPostExecute calls
 * finishSubscribe, which reads those fields in notifyListener. On a 401 the work is handed to
 * YouTubeAccountManager with the same item and callback, and no flag is set, so this task itself
 * does not notify the listener.
 */
package com.dalrelix.colorseverywhere.model;

import java.util.HashMap;

import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.search.InnerPlaylistFragment.SubscribeCallback;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

/**
 * 
 * Task used for updating User subscriptions list in background
 * 
 */
public class SubscribeTask extends NetworkExecutors<String, Void, Void> {

	/**
	 * The three flags are written in the background and read after completion; notifyListener
	 * checks subscribed, then alreadySubscribed, then failed, and the first match decides the
	 * callback.
	 */
	private boolean subscribed = false;

	private boolean alreadySubscribed = false;

	private boolean failed = false;

	/**
	 * The success and already-subscribed callbacks both need this to be non-empty.
	 */
	private String responseBody = null;

	private YouTubeFile video;

	private SubscribeCallback listener;

	@Override
	protected void onPostExecute(Void result) {
		finishSubscribe(result);
	}

	public SubscribeTask(YouTubeFile video, SubscribeCallback listener) {
		super();
		this.video = video;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		return subscribeInBackground(params);
	}

	protected Void subscribeInBackground(String... params) {
		return subscribe(params);

	}

	/**
	 * Sends the subscription request for the channel of the item and records
	 * the outcome; a 401 response retries through the account manager.
	 */
	private Void subscribe(String... params) {

		try {
			// The access token is placed into the subscriptions URL format.
			String url = String.format(
					YouTubeAccountManager.subscriptionsUrlFormat,
					YouTubeAccountManager.getInstance().accessToken);
			// The channel id sent is the item's getId() value.
			String json = "{\"snippet\":{\"resourceId\":{\"channelId\":\""
					+ video.getId() + "\"}}}";
			// The request is described as a map: "url" and "body" entries plus header entries,
			// which HttpClient.post consumes.
			HashMap<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("url", url);
			requestParams.put("Content-Type", "application/json");
			requestParams
					.put("User-Agent",
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:28.0) Gecko/20100101 Firefox/28.0");
			requestParams.put("body", json);
			HttpClient client = HttpClient.getInstance();
			retrofit2.Response<String> response = client.post(requestParams);
			// 200 and 201 count as success, and 400 counts as already subscribed; any other code
			// marks the request as failed.
			if (response.code() == 201
					|| response.code() == 200) {
				subscribed = true;
				responseBody = response.body();
			} else if (response.code() == 401) {
				YouTubeAccountManager.getInstance().subscribeWithAuth(video,
						listener);
			} else if (response.code() == 400) {
				alreadySubscribed = true;
				responseBody = response.errorBody().string();
			} else {
				failed = true;
			}

		} catch (Exception ex) {
			// An exception marks the request as failed, so the listener is told.
			failed = true;
			ErrorLogger.log(ex);
		}
		// The results travel only through the fields, so the return value is always null.
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	protected void finishSubscribe(Void result) {
		super.onPostExecute(result);
		notifyListener();
	}

	private void notifyListener() {
		try {
			// Example: a 200 with an empty body sets subscribed, but none of the branches fires,
			// so the listener hears nothing.
			if (subscribed && !AndroidUtils.isNullOrEmpty(responseBody)) {
				if (listener != null) {
					listener.onSubscribeResult(true, false);
				}
			} else if (alreadySubscribed
					&& !AndroidUtils.isNullOrEmpty(responseBody)) {
				if (listener != null) {
					listener.onSubscribeResult(true, true);
				}
			} else if (failed) {
				if (listener != null) {
					// Failures are reported as (false, false).
					listener.onSubscribeResult(false, false);
				}
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
