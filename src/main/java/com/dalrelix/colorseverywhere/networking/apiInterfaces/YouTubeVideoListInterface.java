/*
 * Declares a Retrofit GET call to a URL the caller supplies, with the response body converted into
 * a DetailedVideoListResponse.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.DetailedVideoListResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface YouTubeVideoListInterface {

    @GET
    Call<DetailedVideoListResponse> get(@Url String url);
}
