/*
 * Declares a Retrofit GET call to a URL the caller supplies, with the response body converted into
 * a ChannelListResponse.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.ChannelListResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface UserChannelIdsInterface {

    @GET
    Call<ChannelListResponse> get(@Url String url);
}
