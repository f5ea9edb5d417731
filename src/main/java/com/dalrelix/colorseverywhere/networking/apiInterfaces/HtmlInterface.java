package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import e.b.a_2;
import e.b.i;
import e.b.o;
import e.b.x;
import e.b_2;

/**
 * Three overloads share one name and differ by the User-Agent and Content-Type values passed with
 * the url.
 */
public interface HtmlInterface {
    @e.b.f
    b_2<String> getHtml(@e.b.x String url);

    @e.b.f
    b_2<String> getHtml(@e.b.x String url, @i(a = "User-Agent") String user_agent);

    @o
    b_2<String> getHtml(@x String url, @i(a = "Content-Type") String type, @a_2 String request);
}
