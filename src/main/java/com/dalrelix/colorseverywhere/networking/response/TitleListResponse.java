/*
 * Binds a minimal list reply in which each item carries only an id and a snippet title, so a title
 * can be read for each id after Gson parsing.
 */
package com.dalrelix.colorseverywhere.networking.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TitleListResponse
{
    /**
     * Null when the reply has no items key; Gson ignores any other keys in each item.
     */
    @Expose
    @SerializedName("items")
    private List<TitledItem> items = null;

    public List<TitledItem> getItems() {
        return items;
    }

    public class TitledItem
    {
        @Expose
        @SerializedName("id")
        private String id;
        @Expose
        @SerializedName("snippet")
        private TitledItemSnippet snippet;

        public String getId() {
            return id;
        }

        public TitledItemSnippet getSnippet() {
            return snippet;
        }

        public class TitledItemSnippet
        {
            @Expose
            @SerializedName("title")
            private String title;

            public String getTitle() {
                return title;
            }
        }
    }
}
