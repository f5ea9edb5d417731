/*
 * Links the app's player to the platform media session and to audio focus. setup must run first.
 * It creates the MediaSessionCompat, routes media buttons to MusicIntentReceiver and to a
 * MediaSessionCallback that calls back into this object, and creates the AudioFocusHelper whose
 * events update focusState. The control methods request or release focus and drive PlayerManager.
 * Most of them then call handleCommand, which marks the session active or inactive, publishes
 * metadata and sets the playback state. Play, pause, toggle and the skips return early in Play
 * Store mode unless MainActivity.vmActivated is set.
 */
package com.dalrelix.colorseverywhere.mediasession;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class PlaybackController implements MediaSessionCallback.ControlListener, AudioFocusListener{

    /**
     * Only acquireFocus and releaseFocus read this state, so it gates focus requests but changes
     * neither volume nor playback.
     */
    enum FocusState {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    /**
     * Null until setup runs; handleCommand and updatePlaybackState use it unchecked.
     */
    private MediaSessionCompat mediaSession;
    private FocusState focusState = FocusState.NoFocusNoDuck;
    private AudioFocusHelper audioFocusHelper = null;

    public void setup(Activity a)
    {
        // Makes the activity's volume keys adjust the music stream.
        a.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // media button events go to MusicIntentReceiver
        final ComponentName receiver = new ComponentName(a.getPackageName(), MusicIntentReceiver.class.getName());


        mediaSession = new MediaSessionCompat(a, "MusicService", receiver, null);
        // Set the new MediaSession callbacks
        mediaSession.setCallback(new MediaSessionCallback(this));
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);


        // Registers this object as the focus listener, so focus events update focusState.
        audioFocusHelper = new AudioFocusHelper(a, this);

    }

    /**
     * 512 pauses or plays from isPlayingFlag, which then reports 2 or 4. 4 and 2 pass true to
     * mediaSession.setActive and refresh the metadata. 16384 and 1 pass false, and 1 leaves the metadata as is. 32 and 16 skip tracks.
     * Any other value does nothing.
     */
    public void handleCommand(long action, YouTubeFile file)
    {
        // 512 drives the player and returns without touching the session; the pause or play it
        // calls comes back here with 2 or 4.
        if(action==512L)
        {
            // The headset click toggles the player; pause and play then report the state.
            if(PlayerManager.getInstance().isPlayingFlag())
                pause();
            else
                play();

            return;
        }

        // Artwork loads asynchronously, so the metadata can reach the session after the playback
        // state.
        if(action==4L)
        {
            mediaSession.setActive(true);
            updateMetadata(file);
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }
        else if(action==2L)
        {
            mediaSession.setActive(true);
            updateMetadata(file);
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);

        }
        else if(action==16384L)
        {
            mediaSession.setActive(false);
            updateMetadata(file);
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
        }
        else if(action==1L)
        {
            mediaSession.setActive(false);
            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
        }
        else if(action==32L)
        {
            skipToNext();
        }
        else if(action==16L)
        {
            skipToPrevious();
        }

    }

    /**
     * A null file leaves metadata unchanged. Otherwise the artwork is fetched by file id through
     * ImageLoader. Success and failure each publish a full set: title from getTitle, artist from
     * getThumbnail, and art from the loaded image or from a synchronous load of getDescription.
     */
    public void updateMetadata(final YouTubeFile file) {

        if(file==null)
            return;

        try {

            String albumArtUrl = String.format("https://i.ytimg.com/vi/%s/hqdefault.jpg", file.getId());
            ImageLoader imageLoader = ImageLoader.getInstance();

            imageLoader.loadImage(albumArtUrl, ImageLoaderConfig.placeholderImageOptions, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {//update album art and lock screen controls.
                    MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, loadedImage);
                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, loadedImage);
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, file.getTitle());
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, file.getTitle());
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, file.getThumbnail());
                    mediaSession.setMetadata(metadataBuilder.build());
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {//fallback artwork

                    MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

                    // loadImageSync blocks the thread running this callback until the fallback
                    // image is fetched.
                    Bitmap defaultArtwork = ImageLoader.getInstance().loadImageSync(file.getDescription());
                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, defaultArtwork);
                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, defaultArtwork);
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, file.getTitle());
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, file.getTitle());
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, file.getThumbnail());
                    mediaSession.setMetadata(metadataBuilder.build());

                }

                // A cancelled load publishes nothing, so the previous metadata stays.
                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });



        }
        catch(Exception ex)
        {
            // If starting the load throws, the same fallback metadata is built here on the calling
            // thread.
            ErrorLogger.log(ex);

            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

            Bitmap defaultArtwork = ImageLoader.getInstance().loadImageSync(file.getDescription());
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, defaultArtwork);
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, defaultArtwork);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, file.getTitle());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, file.getTitle());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, file.getThumbnail());
            mediaSession.setMetadata(metadataBuilder.build());
        }
       }

    /**
     * Example: STATE_PLAYING advertises PLAY_PAUSE and PAUSE, while STATE_PAUSED or STATE_STOPPED
     * advertise PLAY_PAUSE and PLAY. The position is always unknown and the speed 0.
     */
    private void updatePlaybackState(int state) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        long playbackAction;
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackAction = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE;
        } else {
            playbackAction = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY;
        }
        stateBuilder.setActions(playbackAction);
        stateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    @Override
    public void togglePlayPause() {

        if(ServerManager.isPlayStoreMode() && !MainActivity.vmActivated) {
            return;
        }

        // Decides by isPaused, whereas command 512 decides by isPlayingFlag.
        if(PlayerManager.getInstance().isPaused()) {
            play();
        }
        else {
            pause();
        }
    }

    @Override
    public void play() {

        // Focus is requested before the mode check, so it can be held while playback stays
        // blocked.
        acquireFocus();

        if(ServerManager.isPlayStoreMode() && !MainActivity.vmActivated) {
            return;
        }

        // Playback is started through PlayerManager.togglePlayPause, unless it is playing already.
        // The session is then told it is playing.
        if (!PlayerManager.getInstance().isPlayingFlag()) {
            PlayerManager.getInstance().togglePlayPause();
        }
        // Reports playing even when the player was already playing.
        handleCommand(4L, PlaylistQueue.getInstance().getCurrentFile());
    }

    @Override
    public void pause() {

        if(ServerManager.isPlayStoreMode() && !MainActivity.vmActivated) {
            return;
        }

        PlayerManager.getInstance().pause();
        handleCommand(2L, PlaylistQueue.getInstance().getCurrentFile());
    }

    @Override
    public void stop() {
        // Stop never calls PlayerManager; it only gives up focus and marks the session stopped and
        // inactive.
        releaseFocus();
        handleCommand(1L, PlaylistQueue.getInstance().getCurrentFile());
    }

    @Override
    public void skipToNext() {

        // As in play, focus is requested before the mode check. Skips do not call handleCommand,
        // so the session state waits for the next command.
        acquireFocus();

        if(ServerManager.isPlayStoreMode() && !MainActivity.vmActivated) {
            return;
        }

        PlayerManager.getInstance().playNext();
    }

    @Override
    public void skipToPrevious() {

        acquireFocus();

        if(ServerManager.isPlayStoreMode() && !MainActivity.vmActivated) {
            return;
        }

        PlayerManager.getInstance().playPrevious();
    }

    private void releaseFocus() {
        // Only held focus is abandoned, and the state changes only if the abandon is granted.
        if (focusState == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus())
            focusState = FocusState.NoFocusNoDuck;
    }


    private void acquireFocus() {
        // Skipped while Focused, so repeated plays do not repeat the request; a refused request
        // leaves the state unchanged.
        if (focusState != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus())
            focusState = FocusState.Focused;
    }

    @Override
    public void onFocusGained() {
        focusState = FocusState.Focused;
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        // Losses only set the recorded state; playback is not paused here.
        focusState = canDuck ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
    }

    /**
     * Does nothing if setup never ran; audio focus is not abandoned here.
     */
    public void release()
    {
        if(mediaSession!=null)
        {
            mediaSession.release();
        }
    }

}
