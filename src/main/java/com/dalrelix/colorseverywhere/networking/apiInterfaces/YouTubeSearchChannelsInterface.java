/*
 * Declares a Retrofit GET call to a URL the caller supplies, with the response body converted into
 * a VideoListResponse.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.VideoListResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface YouTubeSearchChannelsInterface {

    @GET
    Call<VideoListResponse> get(@Url String url);
}
