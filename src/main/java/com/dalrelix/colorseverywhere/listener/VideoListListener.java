/*
 * Callbacks fired when a RecyclerView holder is bound and when a list of YouTubeVideo items has
 * loaded.
 */
package com.dalrelix.colorseverywhere.listener;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.model.YouTubeVideo;

import java.util.List;

public interface VideoListListener {
    void onViewHolderBound(RecyclerView.ViewHolder holder);
    void onVideosLoaded(List<YouTubeVideo> videos);
}
