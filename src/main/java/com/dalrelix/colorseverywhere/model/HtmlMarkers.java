/*
 * Pairs of literal start and end strings. Each start opens a quoted HTML attribute, so the text
 * between a start and the next matching end is that attribute's value.
 */
package com.dalrelix.colorseverywhere.model;

class HtmlMarkers {
    public static String zeroValue = "0";
    public static String titleStartMarker = "data-context-item-title=\"";
    public static String titleEndMarker = "\"";
    public static String videoIdsStartMarker = "data-video-ids=\"";
    public static String videoIdsEndMarker = "\"";
    public static String userStartMarker = "data-context-item-user=\"";
    public static String userEndMarker = "\"";
    public static String timeStartMarker = "data-context-item-time=\"";
    public static String timeEndMarker = "\"";
    public static String viewsStartMarker = "data-context-item-views=\"";
    /**
     * This end marker includes the word before the closing quote, so a cut between this pair stops
     * before that word.
     */
    public static String viewsEndMarker = "views\"";
}
