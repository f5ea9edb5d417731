/*
 * Declares two Retrofit GET calls to a URL the caller supplies, both converting the body into a
 * DetailedVideoListResponse. The second overload also sends a chosen User-Agent header.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.DetailedVideoListResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

public interface YouTubeSearchVideosInterface {

    @GET
    Call<DetailedVideoListResponse> get(@Url String url);

    @GET
    Call<DetailedVideoListResponse> get(@Url String url, @Header("User-Agent") String user_agent);
}
