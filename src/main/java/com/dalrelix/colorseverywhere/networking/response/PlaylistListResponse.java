/*
 * Binds a playlist-list JSON reply into a list of playlists. Each playlist has its id, a snippet
 * (title, publish time, default thumbnail with url and size) and content details holding the item
 * count. Gson sets the private fields by reflection; apart from setItems and setDefaultThumbnail
 * the tree has only getters. Reading a thumbnail url takes the chain items → snippet → thumbnails
 * → defaultThumbnail → url, and any link in it can be null if its key is missing.
 */
package com.dalrelix.colorseverywhere.networking.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaylistListResponse
{
    /**
     * Null, not an empty list, when the items key is missing; setItems can replace the whole list.
     */
    @Expose
    @SerializedName("items")
    private List<PlaylistItem> items = null;

    public List<PlaylistItem> getItems() {
        return items;
    }

    public void setItems(List<PlaylistItem> items) {
        this.items = items;
    }

    public class PlaylistItem
    {
        @Expose
        @SerializedName("id")
        private String id;
        @Expose
        @SerializedName("snippet")
        private PlaylistItemSnippet snippet;
        @Expose
        @SerializedName("contentDetails")
        private PlaylistItemContentDetails contentDetails;

        public String getId() {
            return id;
        }

        public PlaylistItemSnippet getSnippet() {
            return snippet;
        }

        public PlaylistItemContentDetails getContentDetails() {
            return contentDetails;
        }

        public class PlaylistItemSnippet
        {
            /**
             * The publish time stays the raw text from the JSON.
             */
            @Expose
            @SerializedName("publishedAt")
            private String publishedAt;
            @Expose
            @SerializedName("title")
            private String title;
            @Expose
            @SerializedName("thumbnails")
            private PlaylistItemThumbnails thumbnails;

            public String getPublishedAt() {
                return publishedAt;
            }

            public String getTitle() {
                return title;
            }

            public PlaylistItemThumbnails getThumbnails() {
                return thumbnails;
            }

            public class PlaylistItemThumbnails
            {
                @Expose
                @SerializedName("default")
                private PlaylistItemThumbnail defaultThumbnail;

                public PlaylistItemThumbnail getDefaultThumbnail() {
                    return defaultThumbnail;
                }

                public void setDefaultThumbnail(PlaylistItemThumbnail defaultThumbnail) {
                    this.defaultThumbnail = defaultThumbnail;
                }

                public class PlaylistItemThumbnail
                {
                    @Expose
                    @SerializedName("url")
                    private String url;
                    /**
                     * Width and height are primitives, so an absent size reads as 0.
                     */
                    @Expose
                    @SerializedName("width")
                    private long width;
                    @Expose
                    @SerializedName("height")
                    private long height;

                    public String getUrl() {
                        return url;
                    }

                    public long getWidth() {
                        return width;
                    }

                    public long getHeight() {
                        return height;
                    }
                }
            }
        }

        public class PlaylistItemContentDetails
        {
            /**
             * The count is a string, so a caller wanting a number must parse it; for example,
             * Integer.parseInt("25") gives 25.
             */
            @Expose
            @SerializedName("itemCount")
            private String itemCount;

            public String getItemCount() {
                return itemCount;
            }
        }
    }
}
