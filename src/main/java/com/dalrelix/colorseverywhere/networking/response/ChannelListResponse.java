/*
 * Maps a channel-list JSON reply onto nested objects so a caller can reach a channel's related
 * playlist IDs. Gson fills the private fields by reflection, matching each @SerializedName to a
 * JSON key. The accessors then walk items → contentDetails → relatedPlaylists → one of the five
 * string IDs. Any level missing from the JSON stays null, so each step of that chain needs a null
 * check.
 */
package com.dalrelix.colorseverywhere.networking.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChannelListResponse
{
    /**
     * Stays null, not empty, when the reply has no items key; an empty JSON array gives an empty
     * list instead.
     */
    @Expose
    @SerializedName("items")
    private List<Channel> items = null;

    public List<Channel> getItems() {
        return items;
    }

    public void setItems(List<Channel> items) {
        this.items = items;
    }

    /**
     * One entry of items; only its contentDetails object is bound, and Gson skips every other key
     * of the entry.
     */
    public class Channel
    {
        @Expose
        @SerializedName("contentDetails")
        private ChannelContentDetails contentDetails;

        public ChannelContentDetails getContentDetails() {
            return contentDetails;
        }

        public void setContentDetails(ChannelContentDetails contentDetails) {
            this.contentDetails = contentDetails;
        }

        public class ChannelContentDetails
        {
            @Expose
            @SerializedName("relatedPlaylists")
            private RelatedPlaylists relatedPlaylists;

            public RelatedPlaylists getRelatedPlaylists() {
                return relatedPlaylists;
            }

            public void setRelatedPlaylists(RelatedPlaylists relatedPlaylists) {
                this.relatedPlaylists = relatedPlaylists;
            }

            /**
             * Each field holds the ID of one related playlist as an opaque string. A key absent
             * from the reply leaves its field null; for example, a reply listing only uploads
             * makes getLikes() return null while getUploads() returns the ID.
             */
            public class RelatedPlaylists
            {
                @Expose
                @SerializedName("likes")
                private String likes;
                @Expose
                @SerializedName("favorites")
                private String favorites;
                @Expose
                @SerializedName("uploads")
                private String uploads;
                @Expose
                @SerializedName("watchHistory")
                private String watchHistory;
                @Expose
                @SerializedName("watchLater")
                private String watchLater;

                public String getLikes() {
                    return likes;
                }

                public void setLikes(String likes) {
                    this.likes = likes;
                }

                public String getFavorites() {
                    return favorites;
                }

                public void setFavorites(String favorites) {
                    this.favorites = favorites;
                }

                public String getUploads() {
                    return uploads;
                }

                public void setUploads(String uploads) {
                    this.uploads = uploads;
                }

                public String getWatchHistory() {
                    return watchHistory;
                }

                public void setWatchHistory(String watchHistory) {
                    this.watchHistory = watchHistory;
                }

                public String getWatchLater() {
                    return watchLater;
                }

                public void setWatchLater(String watchLater) {
                    this.watchLater = watchLater;
                }

            }
        }
    }
}
