/*
 * Declares a Retrofit GET call to a URL the caller supplies, with the response body converted into
 * a LyricsFinderVersionResponse object.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.LyricsFinderVersionResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface LyricsFinderVersionInterface {

    @GET
    Call<LyricsFinderVersionResponse> getLyricsFinderVersion(@Url String url);
}
