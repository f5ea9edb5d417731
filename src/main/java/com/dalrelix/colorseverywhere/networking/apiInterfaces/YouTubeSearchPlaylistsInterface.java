/*
 * Declares a Retrofit GET call to a URL the caller supplies, with the response body converted into
 * a PlaylistListResponse.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.PlaylistListResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface YouTubeSearchPlaylistsInterface {

    @GET
    Call<PlaylistListResponse> get(@Url String url);
}
