/*
 * Base class for search responses: it holds the paging token and makes each subclass extract its
 * own video ids.
 */
package com.dalrelix.colorseverywhere.networking.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

abstract class YouTubeVideosSearchResponse {

    @SerializedName("nextPageToken")
    @Expose
    var nextPageToken: String? = null
        private set

    abstract fun getVideosIds(): ArrayList<String>

}
