/*
 * Declares a Retrofit GET call to a URL the caller supplies, with the response body converted into
 * a TitleListResponse.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.TitleListResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface YouTubePlayListsInterface {

    @GET
    Call<TitleListResponse> get(@Url String url);
}
