package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.DetailedVideoListResponse;

import e.b.i;
import e.b_2;

public interface YouTubeSearchVideosInterface {

    /**
     * Both overloads yield a DetailedVideoListResponse; the second also takes a User-Agent value.
     */
    @e.b.f
    b_2<DetailedVideoListResponse> get(@e.b.x String url);

    @e.b.f
    b_2<DetailedVideoListResponse> get(@e.b.x String url, @i(a = "User-Agent") String user_agent);
}
