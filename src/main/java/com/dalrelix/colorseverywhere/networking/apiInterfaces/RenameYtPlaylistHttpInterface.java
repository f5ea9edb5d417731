/*
 * Declares a Retrofit PUT call to a URL the caller supplies. It sends a raw String body with the
 * given Content-Type header and returns the reply as a String.
 */
package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface RenameYtPlaylistHttpInterface {

    @PUT
    Call<String> renameYtPlaylist(@Url String url, @Header("Content-Type") String type, @Body String request);
}
