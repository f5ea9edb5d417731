/*
 * Declares a Retrofit GET call to a URL the caller supplies, with the response body converted into
 * a PlaylistItemsResponse.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.PlaylistItemsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface YouTubeSubscriptionListInterface {

    @GET
    Call<PlaylistItemsResponse> get(@Url String url);
}
