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
		HttpClient.getInstance().fetchText(url, new e.d_2() {
			@Override
			public void onResponse(e.b_2 call, e.m response) {
				if (response.e()) {
					String responseString = (String) response.f();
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
			public void onFailure(e.b_2 call, Throwable exception) {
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
			remoteVersion = Integer.parseInt(responseString);
		} catch (NumberFormatException ex) {
			System.out.println("Could not parse " + ex);
			return false;
		}

		return remoteVersion > 39;
	}
}
