/*
 * Why a stream extraction failed: local or server path, error or offline.
 */
package com.dalrelix.colorseverywhere.model.extractor;

public enum ExtractError {
	LOCAL_URL_EXTRACT_ERROR,
	LOCAL_URL_NO_NETWORK,
	SERVER_URL_NO_NETWORK,
	SERVER_URL_ERROR
}
