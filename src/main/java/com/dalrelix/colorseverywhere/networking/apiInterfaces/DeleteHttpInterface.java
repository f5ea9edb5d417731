package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import e.b.x;
import e.b_2;

public interface DeleteHttpInterface {

    /**
     * Yields the response body as a String for the url the caller supplies.
     */
    @e.b.b_2
    b_2<String> deleteRequest(@x String url);
}
