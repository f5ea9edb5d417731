/*
 * Builds full addresses for two server files by joining their paths to the base chosen in
 * UrlBuilder. The new-version path here differs from the one getOffmarketVersionUrl uses.
 */
package com.dalrelix.colorseverywhere.login;

public class ServerFileUrls extends UrlBuilder {

	static final String NEW_VERSION_URL = "/tfsandroidapps/playstore/update/newversion.txt";
	private static final String APP_CONFIG_URL = "/tfsandroidapps/playstore/playtube39.json";

	public static String getAppConfigUrl() {
		return ServerFileUrls.buildUrl(APP_CONFIG_URL);
	}

	public static String getNewVersionFileUrl() {
		return ServerFileUrls.buildUrl(NEW_VERSION_URL);
	}
}
