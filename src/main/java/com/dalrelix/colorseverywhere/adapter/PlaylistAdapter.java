/*
 * Fills a RecyclerView from a mixed list in which Playlist objects become playlist rows and any
 * other object becomes the YouTube login header. Binding the header sets the login button to login
 * or refresh text according to ServerManager's login key and the sign-in state of
 * YouTubeAccountManager and GoogleLoginManager. While headerRefreshing is true, a progress bar
 * replaces both header buttons. Playlist rows show the name, a video count and the first video's
 * thumbnail, and route taps to PlaylistActionListener according to the playlist type. A long press
 * records selectedPosition for getSelectedPlaylist and builds a context menu, except for certain
 * built-in playlists.
 */
package com.dalrelix.colorseverywhere.adapter;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GoogleLoginManager;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.playlistmanager.ChannelManager;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager2;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_YOUTUBE_PLAYLIST_HEADER = 1;
    /**
     * The initial empty list is replaced by the constructor's list, which is kept by reference.
     */
    private ArrayList<Object> items = new ArrayList<>();

    /**
     * Set only when a row's context menu is created; defaults to 0 until then.
     */
    private int selectedPosition;
    private Activity activity;
    private PlaylistActionListener listener;
    /**
     * Read when the header is bound. The header's click handlers only ever set it to true;
     * clearing it goes through setHeaderRefreshing.
     */
    boolean headerRefreshing;

    public interface PlaylistActionListener {
        void onPlaylistClick(Playlist playlist, int position);
        void onPlaylistTypeClick(Playlist playlist, int position);
    }

    public PlaylistAdapter(Activity activity, ArrayList<Object> items, PlaylistActionListener listener) {
        this.items = items;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Any non-Playlist entry, including null, maps to the header type, because null instanceof
     * Playlist is false.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof Playlist){
            return TYPE_ITEM;
        }else{
            return TYPE_YOUTUBE_PLAYLIST_HEADER;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_ITEM) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row_view, parent, false);

            return new PlaylistViewHolder(v);

        }else{
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_youtube_header_view, parent, false);
            return new PlaylistHeaderViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The casts hold because onCreateViewHolder built the matching holder class for the same
        // view type.
        switch (getItemViewType(position)){

            case TYPE_ITEM: bindPlaylistRow((PlaylistViewHolder)holder, position);
            break;

            case TYPE_YOUTUBE_PLAYLIST_HEADER: bindHeader((PlaylistHeaderViewHolder) holder);
            break;
        }
    }

    /**
     * Refreshes the header's text and visibility, then replaces both click listeners on every
     * bind.
     */
    public void bindHeader(PlaylistHeaderViewHolder header) {

        updateHeaderButtons(header);

        header.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button's action follows its current text: the login string starts a login,
                // and any other text, such as the refresh string, shows the progress bar and logs
                // out through PlaylistManager2.
                if (header.loginButton.getText().equals(GuiManager.getInstance().getActivity().getString(R.string.playlist_youtube_header_button_login_text))) {
                    PlaylistManager2.getInstance().login();
                } else {
                    setHeaderRefreshing(true);
                    PlaylistManager2.getInstance().logout();
                }
            }
        });

        header.logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refreshing is set first, and its full redraw shows the progress bar while
                // sign-out runs.
                setHeaderRefreshing(true);

                // Key adsFlagE signs out of YouTubeAccountManager and key adsFlagF signs out of
                // GoogleLoginManager. For any other key, YouTubeAccountManager is checked before
                // GoogleLoginManager.
                if (ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagE)) {
                    YouTubeAccountManager.getInstance().signOut();
                }else if (ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagF)) {
                    GoogleLoginManager.getInstance().logout();
                }else{    // any other key => sign out of whichever account is logged in
                    if (YouTubeAccountManager.getInstance().isLoggedIn()){
                        YouTubeAccountManager.getInstance().signOut();
                    }else if (GoogleLoginManager.getInstance().hasAccessToken()){
                        GoogleLoginManager.getInstance().logout();
                    }
                }


            }
        });
    }

    private void bindPlaylistRow(PlaylistViewHolder holder, int position){

        Playlist playlist = (Playlist) items.get(position);

        if(playlist != null) {

            // The tap listener is attached again on each bind, with this bind's position captured.
            setRowClickListener(holder, position);
            holder.titleText.setText(playlist.getName());

            // A positive count shows, for example, 12 as "12 videos"; zero or less hides the
            // counter.
            if (playlist.getVideoCount() > 0) {
                holder.counterText.setVisibility(View.VISIBLE);
                holder.counterText.setText(String.valueOf(playlist.getVideoCount()) + " videos");
            }else{
                holder.counterText.setVisibility(View.GONE);
            }

            // For the subscriptions playlist, the counter stays hidden. Its text is set to the
            // number of channels only when there are some, so zero channels leave the previous
            // text in place.
            if (playlist.getTag().equalsIgnoreCase(YouTubeAccountManager.subscriptionsPlaylistTag)){
                holder.counterText.setVisibility(View.GONE);

                int count = ChannelManager.getInstance().getChannels().size();
                if (count > 0){
                    holder.counterText.setText(String.valueOf(count));
                }
            }

            // The first video's description is used as the image source, and the tag skips
            // reloading an unchanged source. An empty list or an empty source shows the
            // placeholder instead.
            ArrayList<YouTubeFile> videoList = playlist.getVideos();
            if (videoList != null && videoList.size() > 0 && !StringUtils.isEmpty(videoList.get(0).getDescription())) {
                if (holder.thumbnail.getTag() == null || !holder.thumbnail.getTag().equals(videoList.get(0).getDescription())) {
                    ImageLoader.getInstance().displayImage(videoList.get(0).getDescription(), holder.thumbnail, ImageLoaderConfig.transparentImageOptions);
                    holder.thumbnail.setTag(videoList.get(0).getDescription());
                }
            }else{
                holder.thumbnail.setImageDrawable(activity.getResources().getDrawable(R.drawable.youtube_playlist_thumbnail_placeholder));
                // Clearing the tag lets a later bind with a real source pass the tag check and
                // load it.
                holder.thumbnail.setTag(null);
            }

        }else{
            // A null entry clears the title and hides the counter; the thumbnail keeps its
            // previous image.
            holder.titleText.setText("");
            holder.counterText.setVisibility(View.GONE);
        }
    }

    /**
     * The item is looked up at tap time using the index captured at bind time. TYPE_LOCAL calls
     * onPlaylistClick, TYPE_YOUTUBE calls onPlaylistTypeClick, and other types or non-Playlist
     * items do nothing.
     */
    public void setRowClickListener(PlaylistViewHolder holder, int position){

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Object o = items.get(position);
                if (o instanceof Playlist && listener != null) {
                    Playlist playlist = (Playlist) o;
                    if (playlist.getType() == Playlist.TYPE_LOCAL) {
                        listener.onPlaylistClick(playlist, position);

                    } else if (playlist.getType() == Playlist.TYPE_YOUTUBE) {
                        listener.onPlaylistTypeClick(playlist, position);
                    }

                }
            }
        });
    }

    /**
     * Sets the login button's text from the login key. adsFlagE checks YouTubeAccountManager,
     * adsFlagF checks for a Google access token, and adsFlagG accepts either. Signed-in states get
     * the refresh text, others the login text, and any other key leaves the text as it was.
     */
    void updateHeaderButtons(PlaylistHeaderViewHolder header){
        if (header != null) {

            // set button texts for E/F/G handling
            if (ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagE)) {
                if (YouTubeAccountManager.getInstance().isLoggedIn()){

                    header.loginButton.setText(GuiManager.getInstance().getActivity().getString(R.string.playlist_youtube_header_button_refresh_text));

                }else{

                    header.loginButton.setText(GuiManager.getInstance().getActivity().getString(R.string.playlist_youtube_header_button_login_text));
                }
            } else if (ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagF)) {

                if (GoogleLoginManager.getInstance().hasAccessToken()){

                    header.loginButton.setText(GuiManager.getInstance().getActivity().getString(R.string.playlist_youtube_header_button_refresh_text));

                }else{

                    header.loginButton.setText(GuiManager.getInstance().getActivity().getString(R.string.playlist_youtube_header_button_login_text));
                }

            } else if (ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagG)) {
                if (YouTubeAccountManager.getInstance().isLoggedIn() || GoogleLoginManager.getInstance().hasAccessToken()){

                    header.loginButton.setText(GuiManager.getInstance().getActivity().getString(R.string.playlist_youtube_header_button_refresh_text));

                }else{

                    header.loginButton.setText(GuiManager.getInstance().getActivity().getString(R.string.playlist_youtube_header_button_login_text));
                }

            }

            // configure UI
            if (headerRefreshing){

                if (header.progressBar != null) {
                    header.progressBar.setVisibility(View.VISIBLE);
                }
                if (header.loginButton != null) {
                    header.loginButton.setVisibility(View.GONE);
                }
                if (header.logoutButton != null) {
                    header.logoutButton.setVisibility(View.GONE);
                }
            }else{

                if (header.progressBar != null) {
                    header.progressBar.setVisibility(View.GONE);
                }
                if (header.loginButton != null) {
                    header.loginButton.setVisibility(View.VISIBLE);

                    if (header.logoutButton != null) {
                        // The logout button is shown only when the login button does not show the
                        // login text. For example, key adsFlagF with an access token gives the
                        // refresh text, so logout is visible.
                        if (header.loginButton.getText().toString().equals(GuiManager.getInstance().getActivity().getString(R.string.playlist_youtube_header_button_login_text))) {
                            header.logoutButton.setVisibility(View.GONE);
                        } else {
                            header.logoutButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * The full redraw rebinds the header so the new state shows immediately.
     */
    public void setHeaderRefreshing(boolean refreshing){
        headerRefreshing = refreshing;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Casts the entry at the last long-pressed index, so that entry must still be a Playlist.
     */
    public Playlist getSelectedPlaylist(){
        return (Playlist)items.get(selectedPosition);
    }

    /**
     * Replaces the list without notifying; a notify call must follow for rows to update.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }

    public class PlaylistHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        MKLoader progressBar;
        TextView logoutButton;
        TextView loginButton;

        public PlaylistHeaderViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.playlist_header_title_text);
            progressBar = itemView.findViewById(R.id.playlist_youtube_header_progress_bar);
            logoutButton = itemView.findViewById(R.id.playlist_youtube_logout_header_button);
            loginButton = itemView.findViewById(R.id.playlist_youtube_login_header_button);

        }
    }


    /**
     * Registers itself as the row's context menu creator, so a long press calls
     * onCreateContextMenu.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        CircularImageView thumbnail;
        TextView titleText;
        TextView counterText;

        public PlaylistViewHolder(View itemView) {
            super(itemView);

            thumbnail = itemView.findViewById(R.id.playlists_row_thumbnail);
            titleText = itemView.findViewById(R.id.playlist_text);
            counterText = itemView.findViewById(R.id.playlist_counter);

            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

            // position reported by this view holder
            selectedPosition = getLayoutPosition();

            // selectedPosition is stored before the checks below, so it changes even for playlists
            // that get no menu.
            Playlist playlist = (Playlist) items.get(selectedPosition);
            if (playlist != null) {

                if (playlist.getType() == Playlist.TYPE_LOCAL){

                    // A local playlist with id 999999999 returns before anything is added, leaving
                    // the menu without a header or items.
                    if (playlist.getId() == 999999999){
                       return;
                    }

                } else if (playlist.getType() == Playlist.TYPE_YOUTUBE){

                    // YouTube playlists carrying any of these seven account tags, compared without
                    // case, get no menu; other YouTube playlists do.
                    if (playlist.getTag().equalsIgnoreCase(YouTubeAccountManager.uploadPlaylistTag) ||
                            playlist.getTag().equalsIgnoreCase(YouTubeAccountManager.subscriptionsPlaylistTag) ||
                            playlist.getTag().equalsIgnoreCase(YouTubeAccountManager.newSubscriptionPlaylistTag) ||
                            playlist.getTag().equalsIgnoreCase(YouTubeAccountManager.recommendationsPlaylistTag) ||
                            playlist.getTag().equalsIgnoreCase(YouTubeAccountManager.watchLaterPlaylistTag) ||
                            playlist.getTag().equalsIgnoreCase(YouTubeAccountManager.historyPlaylistTag) ||
                            playlist.getTag().equalsIgnoreCase(YouTubeAccountManager.favoritesPlaylistTag)){

                        return;
                    }
                }

                contextMenu.setHeaderTitle(playlist.getName());

                // Each array entry becomes a menu item whose id and order equal its index, so
                // entry 0 has id 0.
                String[] menuItems = activity.getResources().getStringArray(R.array.playlists_long_press_array);

                if (menuItems != null) {
                    for (int i = 0; i < menuItems.length; i++) {
                        contextMenu.add(Menu.NONE, i, i, menuItems[i]);
                    }
                }
            }
        }
    }
}
