/*
 * Checks that every layout file in src/main/res/layout is listed in LAYOUTS and that each listed
 * layout inflates under AppTheme with each view id given for it. Layout and id names are resolved
 * at run time with getIdentifier, so the table is plain strings and a renamed or dropped resource
 * shows up here. Missing ids are collected as "layout/id" pairs, not thrown at the first, so one
 * failure lists every gap. One assertion compares the file set with the listed set, catching
 * layouts added or removed without updating the table, and one requires the missing list to be
 * empty.
 */
package com.dalrelix.colorseverywhere.extras;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.dalrelix.colorseverywhere.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LayoutIdsTest {

    /**
     * Ids shared by player_fragment and background_player_layout; the background entry appends its
     * own ids to these.
     */
    private static final String PLAYER = "landscape_main_layout player_action_previous_button player_action_play_button"
            + " player_action_next_button player_horizontal_previous_button player_horizontal_play_button"
            + " player_horizontal_next_button player_song_seek_controls player_extra_controls_layout"
            + " player_play_controls_layout player_button_shuffle player_button_repeat player_button_add_to_playlist"
            + " player_button_lyrics player_button_share player_button_heart player_button_sleep_timer"
            + " player_button_sleep_timer_on player_textview_sleep_timer player_ringtone_button player_button_autoplay"
            + " player_button_volume player_button_volume_text player_button_volume_progressbar player_button_zoom_video_land"
            + " player_frame_layout player_texture_view player_placeholder_icon player_progress_bar player_progress_bar_hd"
            + " player_title_text player_horizontal_title_text player_start_time_text player_end_time_text"
            + " player_horizontal_start_time_text player_horizontal_end_time_text player_seek_bar_progress"
            + " player_horizontal_seek_bar_progress player_playlist_layout player_playlist_listview player_lyrics_layout"
            + " player_webview_lyrics player_equalizer_layout bass_seek_bar treble_seek_bar";
    /**
     * Row ids shared by row_search and row_video_light, which adds "drag" before them.
     */
    private static final String VIDEO_ROW = "toptext bottmtext durationtext drag_handle textViewViewCounter textViewView"
            + " icon_fav textViewCached checkbox info_action_button";

    // Each layout of the app and the ids that the code inflating it (or its screen) looks up.
    private static final String[][] LAYOUTS = {
            {"about_layout", "about_whats_new_title about_version_text"},
            {"activity_main", "toolbar pager tabs main_progress_bar search_fragment adFrame delete_layout delete_text"
                    + " delete_add_to_playlist delete_select_all_text search_inner_list_fragment"},
            {"add_to_playlist_fragment", "add_to_playlist_recyclerview"},
            {"add_to_playlist_header", "add_to_playlist_header_text add_playlist_button add_playlist_youtube_progressbar"},
            {"add_to_playlist_service", "add_to_playlist_recyclerview_service"},
            {"background_player_layout", PLAYER + " background_video_webview_player_layout player_main_layout"
                    + " background_video_webview_player player_webview_player_layout player_top_header_layout"
                    + " player_top_header_close_button player_top_header_open_app_button"},
            {"cursor_adapter_layout", "content auto_button"},
            {"dalrelix_notification", "icon_fav_notification toptext imageButtonPlayLast imageButtonPlay imageButtonPlayNext exit_icon"},
            {"history_fragment", "history_empty_text history_sort_button history_edit_button history_recyclerview"},
            {"import_videos_dialog_layout", "import_progress import_text"},
            {"inner_playlist_fragment", "inner_playlist_recyclerview inner_playlist_empty_text add_playlist_header"
                    + " playlist_progressbar playlist_fragment_add_playlist playlist_fragment_subscribe_button"},
            {"local_playlist_fragment", "inner_local_playlist_empty_text inner_local_playlist_recyclerview"},
            {"login_fragment", "login_layout"},
            {"player_fragment", PLAYER},
            {"playlist_fragment", "playlist_recyclerview playlists_new_button playlists_sort_button playlists_edit_button"
                    + " local_playlist_fragment"},
            {"playlist_row_view", "playlists_row_thumbnail playlist_text playlist_counter"},
            {"playlist_youtube_header_view", "playlist_header_title_text playlist_youtube_header_progress_bar"
                    + " playlist_youtube_logout_header_button playlist_youtube_login_header_button"},
            {"row_genre", "label progressBarGenre"},
            {"row_nowplaying", "player_playlist_row_layout player_playlist_row_thumbnail player_playlist_row_progressbar"
                    + " player_playlist_row_duration player_playlist_row_title"},
            {"row_playlist", "label playlist_counter"},
            {"row_search", VIDEO_ROW},
            {"row_search_playlists", "toptext search_playlist_video_counter_text updatedtext bottmtext icon_fav"
                    + " textViewCached search_playlist_title search_playlist_image search_playlist_cached"},
            {"row_search_suggest", "toptext bottmtext durationtext textViewViewCounter textViewView icon_fav"
                    + " textViewCached info_action_button"},
            {"row_shuffle", "shuffle_row_layout shuffle_songs_count shuffle_songs_time"},
            {"row_top100", "textViewRank icon_fav toptext textViewViewArtist bottmtext"},
            {"row_trending", "trending_tile_layout trending_tile_image trending_tile_title"},
            {"row_update", "toptext bottmtext icon_fav"},
            {"row_video_light", "drag " + VIDEO_ROW},
            {"search_channels_layout", "search_channels_listview search_channels_no_results_textview search_channels_progress_bar"},
            {"search_fragment", "search_bar_layout search_header_clear_button search_header_relevance_button"
                    + " search_header_playlists_button search_header_channels_button search_header_viewcount_button"
                    + " search_content_layout search_tabs_header_layout search_history_empty_text search_view"
                    + " search_history_listview"},
            {"search_playlist_layout", "search_playlist_listview search_playlists_no_results_textview search_playlists_progress_bar"},
            {"search_top_videos_fragment", "top_video_listview"},
            {"search_videos_layout", "search_videos_listview search_videos_no_results_textview search_videos_progress_bar"},
            {"search_viewcount_layout", "search_viewcount_listview search_view_count_no_results_textview search_viewcount_progress_bar"},
            {"sleep_timer_dialog_layout", "player_sleep_timer_circular_seekbar player_sleep_timer_dialog_minutes_progress"
                    + " sleep_timer_cancel_button sleep_timer_set_button"},
            {"subscriptions_fragment", "subscriptions_listview subscriptions_no_results_textview subscriptions_progress_bar"
                    + " subscriptions_videos_fragment"},
            {"subscriptions_row", "subscriptions_img subscriptions_text"},
            {"tab_badge_layout", "tab_icon tab_badge"},
            {"top_100_fragment", "top100_listview top100_no_results_textview top100_progress_bar"},
            {"top_videos_header", ""},
            {"trending_fragment", "trending_title_text trending_search_view trending_recycler_view"},
            {"update_dialog_layout", "update_progress update_text"},
            {"youtube_playlist_fragment", "youtube_playlist_listview youtube_playlist_no_results_textview youtube_playlist_progress_bar"},
    };

    /**
     * Inflates each listed layout in turn and looks up each of its ids, recording absent ones
     * before asserting on the lists of files and missing pairs.
     */
    @Test
    public void everyLayoutInflatesWithTheIdsItsCodeLooksUp() {
        // Wrapping the application in AppTheme lets theme attributes used by the layouts resolve
        // during inflation.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        TreeSet<String> files = new TreeSet<>();
        // The path is relative to the working directory, so the run must start in the module
        // directory; without it list returns null and the loop throws.
        for (String name : new File("src/main/res/layout").list()) {
            // Each file name loses its extension: "about_layout.xml" becomes "about_layout".
            files.add(name.replace(".xml", ""));
        }
        TreeSet<String> listed = new TreeSet<>();
        List<String> missing = new ArrayList<>();
        for (String[] layout : LAYOUTS) {
            listed.add(layout[0]);
            // An unknown layout name gives 0, and inflate then throws instead of adding to
            // missing.
            int id = context.getResources().getIdentifier(layout[0], "layout", context.getPackageName());
            // Inflating with no parent ignores the root's layout params, which findViewById does
            // not need.
            View root = LayoutInflater.from(context).inflate(id, null);
            // Splitting "" gives one empty string, so the isEmpty check lets top_videos_header
            // list no ids.
            for (String viewId : layout[1].split(" ")) {
                // An unknown id name gives identifier 0, which no view has, so it is reported as
                // missing like an absent view.
                if (!viewId.isEmpty() && root.findViewById(context.getResources().getIdentifier(viewId, "id", context.getPackageName())) == null) {
                    missing.add(layout[0] + "/" + viewId);
                }
            }
        }
        // Both are sorted sets, so table order does not matter, duplicate table rows collapse, and
        // a failure prints both sorted lists.
        assertEquals(files, listed);
        // An empty list equals an empty ArrayList by elements, so a failure message prints every
        // missing pair.
        assertEquals(Arrays.asList(), missing);
    }
}
