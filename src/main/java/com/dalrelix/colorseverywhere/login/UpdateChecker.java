/*
 * Asks the server for a text file holding a version number and tells the listener whether that
 * number is above 39. Failed, unsuccessful or unparseable responses all report false, and a null
 * listener is simply skipped.
 */
package com.dalrelix.colorseverywhere.login;

import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.util.AndroidUtils;

public class UpdateChecker {

	private UpdateListener listener;

	public interface UpdateListener {
		void onResult(boolean updateAvailable);
	}

	public UpdateChecker(UpdateListener listener) {
		this.listener = listener;
	}

	public void checkForUpdate() {
		String url = ServerFileUrls.getNewVersionFileUrl();
		HttpClient.getInstance().fetchText(url, new retrofit2.Callback() {
			@Override
			public void onResponse(retrofit2.Call call, retrofit2.Response response) {
				// A response outside the 2xx range reports no update rather than an error.
				if (response.isSuccessful()) {
					String responseString = (String) response.body();
					boolean newerVersion = isNewerVersion(responseString);
					if (listener != null) {
						listener.onResult(newerVersion);
					}
				} else {
					if (listener != null) {
						listener.onResult(false);
					}
				}
			}

			@Override
			public void onFailure(retrofit2.Call call, Throwable exception) {
				if (listener != null) {
					listener.onResult(false);
				}
			}
		});
	}

	private boolean isNewerVersion(String responseString) {
		if (AndroidUtils.isNullOrEmpty(responseString))
			return false;

		int remoteVersion = 0;
		try {
			// Whitespace is trimmed first, so "40\n" parses to 40 and yields true. "39" yields
			// false, and "4.0" throws NumberFormatException and yields false.
			remoteVersion = Integer.parseInt(responseString.trim());
		} catch (NumberFormatException ex) {
			System.out.println("Could not parse " + ex);
			return false;
		}

		return remoteVersion > 39;
	}
}
