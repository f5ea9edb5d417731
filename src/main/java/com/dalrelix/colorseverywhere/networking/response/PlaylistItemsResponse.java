/*
 * Binds one page of a playlist-items JSON reply: the entries, the token for the following page and
 * the page counts. Gson fills the fields, and apart from the thumbnail url there are no setters,
 * so the tree is read after parsing. Each entry exposes its id, a snippet with title, publish
 * time, default thumbnail and the channelId inside resourceId, plus a totalItemCount in its
 * content details.
 */
package com.dalrelix.colorseverywhere.networking.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaylistItemsResponse {

  /**
   * Starts as the empty string, so a page whose JSON has no nextPageToken key returns "" instead
   * of null. An explicit JSON null still overwrites it with null.
   */
  @Expose
  @SerializedName("nextPageToken")
  private String nextPageToken = "";
  @Expose
  @SerializedName("pageInfo")
  private PageInfo pageInfo;
  @Expose
  @SerializedName("items")
  private List<PlaylistEntry> items = null;

  /**
   * Null when the reply has no items key.
   */
  public List<PlaylistEntry> getItems() {
    return items;
  }

  public String getNextPageToken() {
    return nextPageToken;
  }

  public PageInfo getPageInfo() {
    return pageInfo;
  }

  public class PlaylistEntry {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("snippet")
    private PlaylistEntrySnippet snippet;
    @Expose
    @SerializedName("contentDetails")
    private PlaylistEntryContentDetails contentDetails;

    public String getId() {
      return id;
    }

    public PlaylistEntrySnippet getSnippet() {
      return snippet;
    }

    public PlaylistEntryContentDetails getContentDetails() {
      return contentDetails;
    }

    public class PlaylistEntrySnippet {

      @Expose
      @SerializedName("publishedAt")
      private String publishedAt;
      @Expose
      @SerializedName("title")
      private String title;
      @Expose
      @SerializedName("resourceId")
      private ChannelResourceId resourceId;
      @Expose
      @SerializedName("thumbnails")
      private PlaylistEntryThumbnails thumbnails;

      public String getPublishedAt() {
        return publishedAt;
      }

      public String getTitle() {
        return title;
      }

      public ChannelResourceId getResourceId() {
        return resourceId;
      }

      public PlaylistEntryThumbnails getThumbnails() {
        return thumbnails;
      }

      public class PlaylistEntryThumbnails {

        @Expose
        @SerializedName("default")
        private PlaylistEntryThumbnail defaultThumbnail;

        public PlaylistEntryThumbnail getDefaultThumbnail() {
          return defaultThumbnail;
        }

        /**
         * Only the url of the default thumbnail is bound; any size keys in that object are ignored
         * here.
         */
        public class PlaylistEntryThumbnail {

          @Expose
          @SerializedName("url")
          private String url;

          public String getUrl() {
            return url;
          }

          public void setUrl(String url) {
            this.url = url;
          }
        }
      }

      /**
       * Only channelId is bound from the resourceId object; other keys inside it are dropped.
       */
      public class ChannelResourceId {

        @Expose
        @SerializedName("channelId")
        private String channelId;

        public String getChannelId() {
          return channelId;
        }
      }
    }

    public class PlaylistEntryContentDetails {

      /**
       * The item count arrives as a string and must be parsed by the caller before any arithmetic.
       */
      @Expose
      @SerializedName("totalItemCount")
      private String totalItemCount;

      public String getTotalItemCount() {
        return totalItemCount;
      }
    }
  }

  class PageInfo {

    @Expose
    @SerializedName("totalResults")
    private int totalResults;
    @Expose
    @SerializedName("resultsPerPage")
    private int resultsPerPage;
  }
}
