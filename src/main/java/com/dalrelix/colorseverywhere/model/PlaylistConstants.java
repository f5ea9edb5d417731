/*
 * Holds five public static strings with no initial values, so each reads null until some code
 * assigns it.
 */
package com.dalrelix.colorseverywhere.model;

public class PlaylistConstants {
    public static String valueOne;
    public static String valueTwo;
    public static String valueThree;
    public static String valueFour;
    public static String valueFive;
}
