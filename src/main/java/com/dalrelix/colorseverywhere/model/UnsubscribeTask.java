/*
 * Looks up the channel's name through ChannelManager, builds a removal URL with the account's
 * access token, and sends a DELETE from the worker thread. A 200, 201 or 204 reply sets succeeded.
 * A 401 passes the channel and the same callback to the account manager's authorised path. Any
 * other reply, or an exception while reading the reply, sets failed. notifyResult reports only
 * when one of the two flags is set, so the 401 path and the missing-name path report the result
 * elsewhere.
 */
package com.dalrelix.colorseverywhere.model;

import com.dalrelix.colorseverywhere.login.ServerFileUrls;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.playlistmanager.ChannelManager;
import com.dalrelix.colorseverywhere.search.InnerPlaylistFragment;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.util.HashMap;

/**
 * Removes the account's subscription to a channel (a DELETE) on a background thread. Success or
 * failure is reported through the callback on the main thread.
 */
public class UnsubscribeTask extends NetworkExecutors<String, Void, Void> {

	private YouTubeChannel channel;
	private InnerPlaylistFragment.SubscribeCallback callback;
	private boolean succeeded = false;
	private boolean failed = false;

	public UnsubscribeTask(YouTubeFile channel, InnerPlaylistFragment.SubscribeCallback callback) {
		// A file that is not a YouTubeChannel throws ClassCastException here, when the task is
		// built.
		this.channel = (YouTubeChannel) channel;
        this.callback = callback;
	}

    @Override
    protected Void doInBackground(String... params) {

        return unsubscribeFromChannel(params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        notifyResult();
    }

    private Void unsubscribeFromChannel(String... params) {
		String channelName = ChannelManager.getInstance().getChannelNameById(channel.getId());

		if (AndroidUtils.isNullOrEmpty(channelName)){
            // This early result is delivered on the worker thread. Both flags stay false, so
            // notifyResult adds nothing afterwards.
            callback.onSubscribeResult(false, false);
            return null;
		}

		String url = ServerFileUrls.buildRemoveSubscriptionUrl(channelName, YouTubeAccountManager.getInstance().accessToken);

        HttpClient client = HttpClient.getInstance();
        HashMap<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", url);

        retrofit2.Response<String> response = client.delete(urlMap);
        int responseCode = 0;
        try {
            // A null response throws here and is counted as a failure.
            responseCode = response.code();
            if (responseCode == 201 || responseCode == 200 || responseCode == 204) {
                succeeded = true;
            } else if (responseCode == 401) {
                // Neither flag is set, so the authorised call alone reports back through the
                // callback.
                YouTubeAccountManager.getInstance().unsubscribeWithAuth(channel, callback);
            } else {
                failed = true;
            }
        } catch (Exception ex){
            failed = true;
            ErrorLogger.logException(ex);
        }
        return null;
	}


	/**
	 * Reports at most once and says nothing when neither flag is set; an exception thrown by the
	 * callback is logged.
	 */
	private void notifyResult(){
        try {
            if (succeeded) {
                callback.onSubscribeResult(true, false);
            } else if (failed) {
                callback.onSubscribeResult(false, false);
            }
        } catch (Exception ex){
            ErrorLogger.logException(ex);
        }
    }

}
