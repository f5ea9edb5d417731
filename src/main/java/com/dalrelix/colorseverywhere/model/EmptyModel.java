/*
 * Declares a class with no fields or methods.
 */
package com.dalrelix.colorseverywhere.model;

public class EmptyModel {
}
