/*
 * Declares a Retrofit GET call to a URL the caller supplies. The response body is converted into
 * an AppConfigResponse.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.AppConfigResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface AppConfigInterface {
    @GET
    Call<AppConfigResponse> getAppConfig(@Url String url);
}
