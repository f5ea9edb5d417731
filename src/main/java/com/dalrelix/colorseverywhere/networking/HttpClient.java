package com.dalrelix.colorseverywhere.networking;

import android.os.Handler;
import android.os.Looper;

import com.dalrelix.colorseverywhere.login.ServerFileUrls;
import com.dalrelix.colorseverywhere.login.UrlBuilder;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.AppConfigInterface;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.DeleteHttpInterface;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.FullJsInterface;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.HtmlInterface;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.LocalJsConfigInterface;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.LocationInterface;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.LyricsFinderVersionInterface;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.RenameYtPlaylistHttpInterface;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.YouTubeSearchChannelVideosInterface;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.YouTubeSearchChannelsInterface;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.YouTubeSearchPLaylistVideosInterface;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.YouTubeSearchPlaylistsInterface;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.YouTubeSearchVideosInterface;
import com.dalrelix.colorseverywhere.networking.apiInterfaces.YouTubeVideoListInterface;
import com.dalrelix.colorseverywhere.networking.constants.HttpConstants;
import com.dalrelix.colorseverywhere.networking.response.AppConfigResponse;
import com.dalrelix.colorseverywhere.networking.response.DetailedVideoListResponse;
import com.dalrelix.colorseverywhere.networking.response.FullJsResponse;
import com.dalrelix.colorseverywhere.networking.response.LocalJsConfigResponse;
import com.dalrelix.colorseverywhere.networking.response.LyricsFinderVersionResponse;
import com.dalrelix.colorseverywhere.networking.response.PlaylistListResponse;
import com.dalrelix.colorseverywhere.networking.response.VideoListResponse;
import com.dalrelix.colorseverywhere.networking.response.YouTubeVideosSearchResponse;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import org.simpleframework.xml.Root;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * The one Retrofit client of the app. Every call passes its full url. String bodies are read as
 * text, classes annotated with simple-xml's @Root as XML, and every other class as JSON.
 */
public class HttpClient {

    private static HttpClient instance;

    private final Retrofit retrofit;

    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    private HttpClient() {
        final SimpleXmlConverterFactory xmlFactory = SimpleXmlConverterFactory.createNonStrict();
        retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getBaseUrl() + "/")
                .client(new OkHttpClient())
                // Callbacks answer on the main thread, as Retrofit does by itself only when it detects Android's VM.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        if (type instanceof Class && ((Class<?>) type).isAnnotationPresent(Root.class)) {
                            return xmlFactory.responseBodyConverter(type, annotations, retrofit);
                        }
                        return null;
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    /**
     * Runs the call on the calling thread; a failed request gives null.
     */
    private static <T> Response<T> executeOrNull(Call<T> call) {
        try {
            return call.execute();
        } catch (IOException e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Runs the call on the calling thread and gives its body, or null when the request fails or
     * the status is not a success.
     */
    private static <T> T bodyOrNull(Call<T> call) {
        Response<T> response = executeOrNull(call);
        return response != null ? response.body() : null;
    }

    // App server

    public void request(Callback<AppConfigResponse> callback) {
        create(AppConfigInterface.class).getAppConfig(ServerFileUrls.getAppConfigUrl()).enqueue(callback);
    }

    public void requestJsSignature(Callback<FullJsResponse> callback) {
        create(FullJsInterface.class).getFullJs(UrlBuilder.getFullJsUrl()).enqueue(callback);
    }

    public void requestLocalJsConfig(Callback<LocalJsConfigResponse> callback) {
        create(LocalJsConfigInterface.class).getLocalJsConfig(UrlBuilder.getLocalJsUrl()).enqueue(callback);
    }

    public void requestLyricsFinderVersion(Callback<LyricsFinderVersionResponse> callback) {
        create(LyricsFinderVersionInterface.class).getLyricsFinderVersion(UrlBuilder.getLyricsVersionUrl()).enqueue(callback);
    }

    /**
     * Blocking. Gives the body of the location url, or null for an unsuccessful status; a failed
     * request throws.
     */
    public String getCountryCode() throws IOException {
        return create(LocationInterface.class).getCurrentLocation(UrlBuilder.getLocationUrl()).execute().body();
    }

    /**
     * Fetches the location url as text.
     */
    public void enqueue(Callback<String> callback) {
        create(LocationInterface.class).getCurrentLocation(UrlBuilder.getLocationUrl()).enqueue(callback);
    }

    // Text and pages

    /**
     * Blocking. Gives the body text, or null.
     */
    public String fetchText(String url) {
        return bodyOrNull(create(HtmlInterface.class).getHtml(url));
    }

    /**
     * Blocking. Gives the response whatever its status, or null when the request fails.
     */
    public Response<String> get(String url) {
        return executeOrNull(create(HtmlInterface.class).getHtml(url));
    }

    public void fetchText(String url, Callback<String> callback) {
        create(HtmlInterface.class).getHtml(url).enqueue(callback);
    }

    /**
     * Blocking. Gives the page sent with the given User-Agent, or null.
     */
    public String fetchHtmlSync(String url, String userAgent) {
        return bodyOrNull(create(HtmlInterface.class).getHtml(url, userAgent));
    }

    public void fetchHtmlWithUserAgent(String url, String userAgent, Callback<String> callback) {
        create(HtmlInterface.class).getHtml(url, userAgent).enqueue(callback);
    }

    /**
     * Sends the request with the User-Agent of the local js config.
     */
    public void execute(String url, RequestType type, Callback<String> callback) {
        create(HtmlInterface.class).getHtml(url, UserAgents.userAgent).enqueue(callback);
    }

    // YouTube Data API

    public void fetchVideos(String url, Callback<DetailedVideoListResponse> callback) {
        create(YouTubeVideoListInterface.class).get(url).enqueue(callback);
    }

    public void fetchChannels(String url, Callback<VideoListResponse> callback) {
        create(YouTubeSearchChannelsInterface.class).get(url).enqueue(callback);
    }

    public void fetchPlaylists(String url, Callback<PlaylistListResponse> callback) {
        create(YouTubeSearchPlaylistsInterface.class).get(url).enqueue(callback);
    }

    /**
     * Blocking, as are the two below; each gives null when the request fails.
     */
    public YouTubeVideosSearchResponse searchPlaylistItems(String url, String userAgent) {
        return bodyOrNull(create(YouTubeSearchPLaylistVideosInterface.class).getPLaylistVideos(url, userAgent));
    }

    public YouTubeVideosSearchResponse searchChannelItems(String url, String userAgent) {
        return bodyOrNull(create(YouTubeSearchChannelVideosInterface.class).getCHannelVideos(url, userAgent));
    }

    public DetailedVideoListResponse fetchVideoDetails(String url, String userAgent) {
        return bodyOrNull(create(YouTubeSearchVideosInterface.class).get(url, userAgent));
    }

    // Write calls. The map holds the HttpConstants keys; each call is blocking and gives null
    // when the request fails.

    public Response<String> post(Map<String, String> params) {
        return executeOrNull(create(HtmlInterface.class).getHtml(params.get(HttpConstants.URL),
                params.get(HttpConstants.CONTENT_TYPE), params.get(HttpConstants.BODY)));
    }

    public Response<String> put(Map<String, String> params) {
        return executeOrNull(create(RenameYtPlaylistHttpInterface.class).renameYtPlaylist(params.get(HttpConstants.URL),
                params.get(HttpConstants.CONTENT_TYPE), params.get(HttpConstants.BODY)));
    }

    public Response<String> delete(Map<String, String> params) {
        return executeOrNull(create(DeleteHttpInterface.class).deleteRequest(params.get(HttpConstants.URL)));
    }
}
