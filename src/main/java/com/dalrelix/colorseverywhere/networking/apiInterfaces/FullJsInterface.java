/*
 * Declares a Retrofit GET call to a URL the caller supplies, with the body converted into a
 * FullJsResponse.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.FullJsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface FullJsInterface {

    @GET
    Call<FullJsResponse> getFullJs(@Url String url);
}
