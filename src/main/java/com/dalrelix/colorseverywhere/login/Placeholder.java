/*
 * Declares an empty class with no fields or methods.
 */
package com.dalrelix.colorseverywhere.login;

public class Placeholder {
}
