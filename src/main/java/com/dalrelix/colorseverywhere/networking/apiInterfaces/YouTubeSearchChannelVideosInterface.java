package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.YouTubeChannelsVideosSearchResponse;

import e.b.f;
import e.b.i;
import e.b.x;
import e.b_2;

public interface YouTubeSearchChannelVideosInterface {

    /**
     * The caller chooses the User-Agent value on each call, together with the url.
     */
    @f
    b_2<YouTubeChannelsVideosSearchResponse> getCHannelVideos(@x String url, @i(a = "User-Agent") String user_agent);
}
