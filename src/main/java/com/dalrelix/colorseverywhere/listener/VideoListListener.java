package com.dalrelix.colorseverywhere.listener;

import androidx.recyclerview.widget.RecyclerView;

import com.tfsapps.model.YoutubeVideo;

import java.util.List;

public interface VideoListListener {
    void onViewHolderBound(RecyclerView.x holder);
    void onVideosLoaded(List<YoutubeVideo> videos);
}
