/*
 * Declares a Retrofit GET call to a URL the caller supplies, with the response body converted into
 * a LocalJsConfigResponse.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.LocalJsConfigResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface LocalJsConfigInterface {

    @GET
    Call<LocalJsConfigResponse> getLocalJsConfig(@Url String url);
}
