/*
 * Declares a Retrofit GET call to a URL the caller supplies, with the raw body returned as a
 * String.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface LocationInterface {

    @GET
    Call<String> getCurrentLocation(@Url String url);
}
