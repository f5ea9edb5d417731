/*
 * Reports user actions to Crashlytics Answers: each method builds either a share event or a custom
 * event and logs it through Answers.getInstance(). Custom event names come from the string
 * constants in Events, and eventCustomWithAttribute attaches one key, such as those in ATTRIBUTES,
 * paired with a value.
 */
package com.dalrelix.colorseverywhere.login

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.ShareEvent

object AnalyticsManager {

    const val DONT_SEND_EVENT = false
    const val SEND_EVENT = true

    /**
     * Exposes the object as a static field so Java callers can write AnalyticsManager.instance
     * instead of going through INSTANCE.
     */
    @JvmField val instance = this

    /**
     * The method string is stored as the share event's method, so each sharing channel shows up
     * separately in the report.
     */
    fun eventShare(method: String) {
        Answers.getInstance().logShare(ShareEvent().putMethod(method))
    }

    /**
     * Same as eventCustom(Events.SHUFFLE), kept as a no-argument shortcut.
     */
    fun eventShuffle() {
        Answers.getInstance().logCustom(CustomEvent(Events.SHUFFLE))
    }

    /**
     * Any string is accepted as the event name; passing an Events constant keeps the names
     * consistent across callers.
     */
    fun eventCustom(event: String) {
        Answers.getInstance().logCustom(CustomEvent(event))
    }

    /**
     * Only one attribute pair can be attached per call, for example ATTRIBUTES.HEART_LIKED_SONG
     * with the song's value.
     */
    fun eventCustomWithAttribute(event: String, dataKey: String, dataValue: String) {
        Answers.getInstance().logCustom(CustomEvent(event).putCustomAttribute(dataKey, dataValue))
    }

    object Events {
        @JvmField val PLAYER_ORIENTATION_CHANGED_TO_LANDSCAPE = "player_orientation_changed_to_landscape"
        @JvmField val PLAYER_ORIENTATION_CHANGED_TO_PORTRAIT = "player_orientation_changed_to_portrait"
        @JvmField val SHUFFLE = "shuffle"
        @JvmField val DELETE_ALL_CACHED_FILES = "delete_all_cached_files"
        @JvmField val AD_BLOCKER_USER_EVENT = "ad_blocker_user_event"
        @JvmField val HD_OFF = "hd_off"
        @JvmField val HD_ON = "hd_on"
        @JvmField val CREATE_FULL_PLAYLIST_FROM_NOW_PLAYING_PLAYLIST = "create_full_playlist_from_now_playing_playlist"
        @JvmField val ALTERNATIVE_PLAYER_AUTO_CHANGE = "alternative_player_auto_change"
        @JvmField val ALTERNATIVE_PLAYER_OFF = "alternative_player_off"
        @JvmField val ALTERNATIVE_PLAYER_ON = "alternative_player_on"
        @JvmField val MUSIC_STORIES = "music_stories"
        @JvmField val HEART_BUTTON = "heart_button"
        @JvmField val VOLUME_SWIPE_ON_VIDEO = "volume_swipe_on_video"
        @JvmField val VOLUME_MUTE_OFF = "volume_mute_off"
        @JvmField val VOLUME_MUTE_ON = "volume_mute_on"
        @JvmField val HEADPHONES_PREVIOUS_PRESSED = "headphones_previous_pressed"
        @JvmField val HEADPHONES_NEXT_PRESSED = "headphones_next_pressed"
        @JvmField val SLEEP_TIMER_FINISHED = "sleep_timer_finished"
        @JvmField val SLEEP_TIMER_OFF = "sleep_timer_off"
        @JvmField val SLEEP_TIMER_ON = "sleep_timer_on"
        @JvmField val PLAYLIST_IN_SEARCH = "playlist_in_search"
        @JvmField val DOUBLE_TAP_ON_VIDEO = "double_tap_on_video"
        @JvmField val AUTOPLAY = "autoplay"
        @JvmField val ADD_TO_PLAYLIST_IN_PLAYER = "add_to_playlist_in_player"
        @JvmField val VIDEO_ZOOMED_OUT = "video_zoomed_out"
        @JvmField val VIDEO_ZOOMED_IN = "video_zoomed_in"
        @JvmField val VIDEO_RESIZE_CONTRACT = "video_resize_contract"
        @JvmField val VIDEO_RESIZE_EXPAND = "video_resize_expand"
        @JvmField val VIDEO_RESIZE = "video_resize"
        @JvmField val VIDEO_RESIZE_CLICKED = "video_resize_clicked"
        @JvmField val EQUALIZER = "equalizer"
        @JvmField val LYRICS = "lyrics"
        @JvmField val SHARE_IN_PLAYER = "share_in_player"
    }

    /**
     * Attribute keys for use as dataKey in eventCustomWithAttribute.
     */
    object ATTRIBUTES {
        @JvmField val AD_BLOCKER_APP = "ad_blocker_app"
        @JvmField val HEART_LIKED_SONG = "heart_liked_song"
        @JvmField val MUSIC_STORY_TYPE = "music_story_type"
    }


}
