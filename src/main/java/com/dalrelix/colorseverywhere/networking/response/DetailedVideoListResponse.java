/*
 * Binds a video-details JSON reply into nested objects. For each video they carry its id, a
 * snippet (publish time, title, default thumbnail, channel title), content details (duration) and
 * statistics (view count). Gson populates fields by reflection from the keys named in
 * @SerializedName and skips unknown keys. Callers walk items → DetailedVideo → one of its three
 * sub-objects. Each object level may be null when its key is missing, while the primitive width
 * and height fall back to 0. The setters let code build or patch the same tree without parsing.
 */
package com.dalrelix.colorseverywhere.networking.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DetailedVideoListResponse {

  /**
   * Null when the items key is absent, so callers need a null check before iterating.
   */
  @Expose
  @SerializedName("items")
  private List<DetailedVideo> items = null;

  public List<DetailedVideo> getItems() {
    return items;
  }

  public void setItems(List<DetailedVideo> items) {
    this.items = items;
  }

  /**
   * One video; its id is a plain top-level string here, so no extra unwrapping is needed to get
   * it.
   */
  public class DetailedVideo {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("snippet")
    private DetailedVideoSnippet snippet;
    @Expose
    @SerializedName("contentDetails")
    private DetailedVideoContentDetails contentDetails;
    @Expose
    @SerializedName("statistics")
    private DetailedVideoStatistics statistics;

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public DetailedVideoSnippet getSnippet() {
      return snippet;
    }

    public void setSnippet(DetailedVideoSnippet snippet) {
      this.snippet = snippet;
    }

    public DetailedVideoContentDetails getContentDetails() {
      return contentDetails;
    }

    public void setContentDetails(DetailedVideoContentDetails contentDetails) {
      this.contentDetails = contentDetails;
    }

    public DetailedVideoStatistics getStatistics() {
      return statistics;
    }

    public void setStatistics(DetailedVideoStatistics statistics) {
      this.statistics = statistics;
    }

    public class DetailedVideoSnippet {

      /**
       * Timestamp kept as the raw string from the JSON; no date parsing happens here.
       */
      @Expose
      @SerializedName("publishedAt")
      private String publishedAt;
      @Expose
      @SerializedName("title")
      private String title;
      @Expose
      @SerializedName("thumbnails")
      private DetailedVideoThumbnails thumbnails;
      @Expose
      @SerializedName("channelTitle")
      private String channelTitle;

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

      public DetailedVideoThumbnails getThumbnails() {
        return thumbnails;
      }

      public void setThumbnails(DetailedVideoThumbnails thumbnails) {
        this.thumbnails = thumbnails;
      }

      public String getChannelTitle() {
        return channelTitle;
      }

      public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
      }

      public class DetailedVideoThumbnails {

        @Expose
        @SerializedName("default")
        private DetailedVideoThumbnail defaultThumbnail;

        public DetailedVideoThumbnail getDefaultThumbnail() {
          return defaultThumbnail;
        }

        public void setDefaultThumbnail(DetailedVideoThumbnail defaultThumbnail) {
          this.defaultThumbnail = defaultThumbnail;
        }

        public class DetailedVideoThumbnail {

          @Expose
          @SerializedName("url")
          private String url;
          /**
           * Primitive long: when width or height is missing it reads as 0 rather than null, so a
           * real 0 cannot be told apart from an absent value.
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

          public void setUrl(String url) {
            this.url = url;
          }

          public long getWidth() {
            return width;
          }

          public void setWidth(long width) {
            this.width = width;
          }

          public long getHeight() {
            return height;
          }

          public void setHeight(long height) {
            this.height = height;
          }
        }
      }
    }

    public class DetailedVideoContentDetails {

      /**
       * Duration is left as the unparsed string from the reply.
       */
      @Expose
      @SerializedName("duration")
      private String duration;

      public String getDuration() {
        return duration;
      }

      public void setDuration(String duration) {
        this.duration = duration;
      }
    }

    public class DetailedVideoStatistics {

      /**
       * The count is stored as text, and Gson turns a numeric JSON value into its string form.
       * Callers must parse it; for example, Long.parseLong("1500") gives 1500.
       */
      @Expose
      @SerializedName("viewCount")
      private String viewCount;

      public String getViewCount() {
        return viewCount;
      }

      public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
      }
    }
  }
}
