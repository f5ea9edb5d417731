/*
 * Gson fills each item's video id at snippet.resourceId.videoId, three objects deep. getVideosIds
 * flattens that path into a plain list of ids. The setters are private, so the values are meant to
 * come only from deserialization.
 */
package com.dalrelix.colorseverywhere.networking.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class YouTubePlaylistsVideosSearchResponse : YouTubeVideosSearchResponse() {
    @SerializedName("items")
    @Expose
    var items: List<Item>? = null
        private set

    inner class Item {
        @SerializedName("snippet")
        @Expose
        var snippet: Snippet? = null
            private set

        inner class Snippet {
            @SerializedName("resourceId")
            @Expose
            var resourceId: ResourceId? = null
                private set

            inner class ResourceId {
                @SerializedName("videoId")
                @Expose
                var videoId: String? = null
                    private set

            }
        }
    }

    override fun getVideosIds(): ArrayList<String> {
        val selectedVideosList = ArrayList<String>()
        // A null items list gives an empty result rather than an exception.
        for (item in items ?: emptyList()) {
            // A null snippet, resourceId or videoId drops that item from the result.
            item.snippet?.resourceId?.videoId?.let { selectedVideosList.add(it) }
        }
        return selectedVideosList
    }

}
