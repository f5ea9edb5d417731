/*
 * Declares a Retrofit GET call to a URL the caller supplies, with the response body converted into
 * a PlaylistPageResponse.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.PlaylistPageResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface YouTubeVideoIdsInterface {

    @GET
    Call<PlaylistPageResponse> get(@Url String url);
}
