/*
 * Binds a video-list JSON reply into items holding an id, a snippet (publish time, title, default
 * thumbnail url) and statistics with view and video counts as strings. Gson populates the private
 * fields by reflection. The id and snippet levels also have setters, so code can fill or adjust
 * them, while statistics is read-only. Missing JSON keys leave their fields null.
 */
package com.dalrelix.colorseverywhere.networking.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoListResponse {

  /**
   * Null rather than empty when items is absent from the reply.
   */
  @Expose
  @SerializedName("items")
  private List<Video> items = null;

  public List<Video> getItems() {
    return items;
  }

  public class Video {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("snippet")
    private VideoSnippet snippet;
    @Expose
    @SerializedName("statistics")
    private VideoStatistics statistics;

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public VideoSnippet getSnippet() {
      return snippet;
    }

    public void setSnippet(VideoSnippet snippet) {
      this.snippet = snippet;
    }

    public VideoStatistics getStatistics() {
      return statistics;
    }

    public class VideoSnippet {

      @Expose
      @SerializedName("publishedAt")
      private String publishedAt;
      @Expose
      @SerializedName("title")
      private String title;
      @Expose
      @SerializedName("thumbnails")
      private VideoThumbnails thumbnails;

      public String getPublishedAt() {
        return publishedAt;
      }

      public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
      }

      public String getTitle() {
        return title;
      }

      public void setTitle(String title) {
        this.title = title;
      }

      public VideoThumbnails getThumbnails() {
        return thumbnails;
      }

      public void setThumbnails(VideoThumbnails thumbnails) {
        this.thumbnails = thumbnails;
      }

      public class VideoThumbnails {

        /**
         * The JSON key default is a Java keyword, so it is bound under a different field name.
         */
        @Expose
        @SerializedName("default")
        private VideoThumbnail defaultThumbnail;

        public VideoThumbnail getDefaultThumbnail() {
          return defaultThumbnail;
        }

        /**
         * Only url is read from the thumbnail object.
         */
        public class VideoThumbnail {

          @Expose
          @SerializedName("url")
          private String url;

          public String getUrl() {
            return url;
          }
        }
      }
    }

    public class VideoStatistics {

      /**
       * Both counts are strings, so parse them before comparing; as text, "900" sorts after
       * "1000".
       */
      @Expose
      @SerializedName("viewCount")
      private String viewCount;
      @Expose
      @SerializedName("videoCount")
      private String videoCount;

      public String getViewCount() {
        return viewCount;
      }

      public String getVideoCount() {
        return videoCount;
      }
    }
  }
}
