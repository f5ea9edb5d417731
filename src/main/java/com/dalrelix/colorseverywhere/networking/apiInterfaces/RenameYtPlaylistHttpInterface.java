package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import e.b.a_2;
import e.b.i;
import e.b.x;
import e.b_2;

public interface RenameYtPlaylistHttpInterface {

    /**
     * The caller supplies the url, a Content-Type value and the request text already serialized.
     */
    @e.b.p
    b_2<String> renameYtPlaylist(@x String url, @i(a = "Content-Type") String type, @a_2 String request);
}
