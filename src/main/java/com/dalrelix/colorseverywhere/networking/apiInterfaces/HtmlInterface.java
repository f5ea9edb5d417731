/*
 * Declares Retrofit calls that fetch a body as a String from a URL the caller supplies. There is a
 * plain GET, a GET that sends a chosen User-Agent header, and a POST that sends a raw body with
 * its Content-Type.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface HtmlInterface {
    @GET
    Call<String> getHtml(@Url String url);

    @GET
    Call<String> getHtml(@Url String url, @Header("User-Agent") String user_agent);

    @POST
    Call<String> getHtml(@Url String url, @Header("Content-Type") String type, @Body String request);
}
