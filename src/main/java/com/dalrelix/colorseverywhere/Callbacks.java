/*
 * A generic single-method callback that hands one result back.
 */
package com.dalrelix.colorseverywhere;

public class Callbacks {

    public interface Callback<T> {
        void onResult(T result);
    }
}
