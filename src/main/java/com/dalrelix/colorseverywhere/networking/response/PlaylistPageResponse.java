/*
 * Binds one page of playlist contents down to a minimum: each entry's id and the video id under
 * snippet.resourceId, plus the token for the next page. The token lets pages be chained, and the
 * video ids are reached through getSnippet().getResourceId().getVideoId(), where any link may be
 * null if its key is missing.
 */
package com.dalrelix.colorseverywhere.networking.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaylistPageResponse
{
    /**
     * Defaults to "", so a final page without the key yields an empty token, not null.
     */
    @Expose
    @SerializedName("nextPageToken")
    private String nextPageToken = "";
    @Expose
    @SerializedName("items")
    private List<PlaylistPageEntry> items = null;

    public List<PlaylistPageEntry> getItems() {
        return items;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setItems(List<PlaylistPageEntry> items) {
        this.items = items;
    }

    public class PlaylistPageEntry
    {
        /**
         * Distinct from the videoId nested under snippet.resourceId; the two come from separate
         * JSON keys.
         */
        @Expose
        @SerializedName("id")
        private String id;
        @Expose
        @SerializedName("snippet")
        private PlaylistPageSnippet snippet;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public PlaylistPageSnippet getSnippet() {
            return snippet;
        }

        public void setSnippet(PlaylistPageSnippet snippet) {
            this.snippet = snippet;
        }

        public class PlaylistPageSnippet
        {
            @Expose
            @SerializedName("resourceId")
            private PlaylistPageResourceId resourceId;

            public PlaylistPageResourceId getResourceId() {
                return resourceId;
            }

            public void setResourceId(PlaylistPageResourceId resourceId) {
                this.resourceId = resourceId;
            }

            public class PlaylistPageResourceId
            {
                /**
                 * Null when the resourceId object lacks a videoId key.
                 */
                @Expose
                @SerializedName("videoId")
                private String videoId;

                public String getVideoId() {
                    return videoId;
                }

                public void setVideoId(String videoId) {
                    this.videoId = videoId;
                }
            }
        }
    }
}
