/*
 * Defines the Universal Image Loader option sets that image views pass to displayImage. It also
 * starts the loader's shared instance once, with thumbnailOptions as the defaults. init has to run
 * before any image is displayed, because every caller goes through that shared instance.
 */
package com.dalrelix.colorseverywhere.login;

import android.content.Context;

import com.dalrelix.colorseverywhere.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The image loader's display options, and its configuration, set once when the app starts.
 */
public class ImageLoaderConfig {

    public static final DisplayImageOptions placeholderImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.youtube_playlist_thumbnail_placeholder)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * Transparent in every state, so only a picture that actually loads ever appears.
     */
    public static final DisplayImageOptions transparentImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(android.R.color.transparent)
            .showImageForEmptyUri(android.R.color.transparent)
            .showImageOnFail(android.R.color.transparent)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * The placeholder covers loading, an empty URL and a failed load alike, so a tile never stays
     * blank.
     */
    public static final DisplayImageOptions playlistThumbnailOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.youtube_playlist_thumbnail_placeholder)
            .showImageForEmptyUri(R.drawable.youtube_playlist_thumbnail_placeholder)
            .showImageOnFail(R.drawable.youtube_playlist_thumbnail_placeholder)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public static final DisplayImageOptions thumbnailOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public static void init(Context context) {
        // The application context lets the process-wide loader avoid holding on to the activity it
        // was given.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(thumbnailOptions)
                .build());
    }
}
