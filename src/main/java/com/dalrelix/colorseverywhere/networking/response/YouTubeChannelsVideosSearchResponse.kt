/*
 * Gson fills the items list, and each item holds an Id with a videoId. getVideosIds walks these
 * nested objects to collect the video ids. The setters are private, so the values are meant to
 * come only from deserialization.
 */
package com.dalrelix.colorseverywhere.networking.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class YouTubeChannelsVideosSearchResponse : YouTubeVideosSearchResponse() {

    @SerializedName("items")
    @Expose
    var items: List<Item>? = null
        private set

    inner class Item {

        @SerializedName("id")
        @Expose
        var id: Id? = null
            private set

        inner class Id {
            @SerializedName("videoId")
            @Expose
            var videoId: String? = null
                private set
        }
    }

    override fun getVideosIds(): ArrayList<String> {
        val selectedVideosList = ArrayList<String>()
        for (item in items ?: emptyList()) {
            // Items whose id or videoId is null are skipped, so the result can be shorter than
            // items.
            item.id?.videoId?.let { selectedVideosList.add(it) }
        }
        return selectedVideosList
    }
}
