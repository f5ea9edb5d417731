/*
 * Declares a Retrofit GET call to a URL the caller supplies. It sends the given User-Agent header
 * and converts the body into a YouTubeChannelsVideosSearchResponse.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.YouTubeChannelsVideosSearchResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

public interface YouTubeSearchChannelVideosInterface {

    @GET
    Call<YouTubeChannelsVideosSearchResponse> getCHannelVideos(@Url String url, @Header("User-Agent") String user_agent);
}
