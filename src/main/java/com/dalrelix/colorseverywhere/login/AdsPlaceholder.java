/*
 * Declares an empty class with no members or behavior.
 */
package com.dalrelix.colorseverywhere.login;

public class AdsPlaceholder {
}
