/*
 * Declares a Retrofit DELETE call to a URL the caller supplies, with the response body returned as
 * a String.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Url;

public interface DeleteHttpInterface {

    @DELETE
    Call<String> deleteRequest(@Url String url);
}
