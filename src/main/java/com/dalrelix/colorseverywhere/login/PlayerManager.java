/*
 * Runs the player screen around one shared MediaPlayer that draws into a TextureView. The
 * singleton binds the screen's views, handles their clicks and gestures, and reacts to the
 * player's prepared, completion and error callbacks. Playback starts in playSelectedFile: it sets
 * the current file on PlaylistQueue, then either hands streaming to StreamingMediaPlayer or loads
 * a cached local file. onPrepared then starts playback, sizes the video and begins a 100 ms
 * progress loop, and onCompletion moves on through playNext unless the queue has one entry, has no
 * next entry or auto play is off. bindViews must run before almost everything else, because nearly
 * every method uses the views and the handler it assigns. saveState and restoreState carry the
 * playing, zoom, size, panel, volume and progress fields across a Bundle.
 */
package com.dalrelix.colorseverywhere.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.adapter.PlayerPlaylistAdapter;
import com.dalrelix.colorseverywhere.listener.FileActionListener;
import com.dalrelix.colorseverywhere.listener.GestureListener;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;
import com.dalrelix.colorseverywhere.lyrics.LyricsLoader;
import com.dalrelix.colorseverywhere.model.Top100Video;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.PlaybackSeekListener;
import com.dalrelix.colorseverywhere.model.PlayerGestureDetector;
import com.dalrelix.colorseverywhere.model.RingtoneDialog;
import com.dalrelix.colorseverywhere.model.ScrollGestureDetector;
import com.dalrelix.colorseverywhere.model.SleepTimer;
import com.dalrelix.colorseverywhere.model.StreamingMediaPlayer;
import com.dalrelix.colorseverywhere.model.TapGestureListener;
import com.dalrelix.colorseverywhere.model.WebSearchLoader;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager2;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.AppUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.AppConstants.RepeatMode;
import com.dalrelix.colorseverywhere.util.ViewAnimations;
import com.dalrelix.colorseverywhere.util.TimeUtils;
import com.dalrelix.colorseverywhere.view.SwipeCallback;
import com.millennialmedia.internal.utils.EnvironmentUtils;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The object is its own MediaPlayer listener, click listener for every player button,
 * FileActionListener and GestureListener, so one instance receives all of these events once
 * bindViews has registered it.
 */
@SuppressLint("NewApi")
public class PlayerManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, FileActionListener, GestureListener {
    /**
     * Created lazily by getInstance and never reassigned in this class, so the mode check made on
     * the first call decides the concrete class for the rest of the process.
     */
    private static PlayerManager instance;
    /**
     * When true, onPrepared leaves secondaryProgress as it is for a file whose isChecked is false,
     * instead of setting it to 0.
     */
    public static boolean forceProgressReset = false;
    /**
     * playNext, playPrevious, the resume branch of togglePlayPause and the deferred start in
     * onPrepared all test allowPlayback || isActivityVisible. When this is false, those actions
     * only happen while MainActivity.isActivityVisible is true.
     */
    public static boolean allowPlayback = false;

    /**
     * The parameter type of setCorner, whose body is empty in this class.
     */
    public enum CornerPosition {
        TOP_RIGHT,
        BOTTOM_RIGHT
    }

    RelativeLayout landscapeMainLayout;
    /**
     * These booleans are passed by position to parameters with other meanings.
     * DONT_REFRESH_PLAYLIST supplies false for showTitle's updateTitle, prepareAnimations'
     * updateTitle and toggleZoom's trackAd. REFRESH_PLAYLIST supplies true for
     * refreshPlaylistAdapter's showImage.
     */
    public static final boolean ANIMATE = true;
    private static final boolean DONT_ANIMATE = false;
    public static final boolean DONT_REFRESH_PLAYLIST = false;
    private static final boolean REFRESH_PLAYLIST = true;
    /**
     * Command codes read by handleCommand. Any other value is ignored there.
     */
    private static final int PREVIOUS = 0;
    private static final int PLAY = 1;
    private static final int NEXT = 2;
    private static final int EXIT = 3;
    /**
     * enableShuffle calls shuffleKeepCurrent for SHUFFLE_MODE_NORMAL and shuffle for any other
     * value, including SHUFFLE_MODE_ALL.
     */
    public static final int SHUFFLE_MODE_ALL = 1;
    private static final int SHUFFLE_MODE_NORMAL = 0;
    private static final String TAG = "PlayerManager";
    /**
     * Bundle keys shared by saveState and restoreState. Renaming one breaks restoring values saved
     * under the old key.
     */
    private static final String ZOOM_FLAG_KEY = "ZOOM_FLAG_KEY";
    private static final String VIDEO_VERTICAL_EXPANDED_KEY = "VIDEO_VERTICAL_EXPANDED_KEY";
    private static final String AUTO_PLAY_KEY = "AUTO_PLAY_KEY";
    private static final String LYRICS_VISIBLE_KEY = "LYRICS_VISIBLE_KEY";
    private static final String EQUALIZER_VISIBLE_KEY = "EQUALIZER_VISIBLE_KEY";
    private static final String AUDIO_MUTED_KEY = "audio_muted_key";
    private static final String IS_PLAYING_KEY = "IS_PLAYING_KEY";
    private static final String IS_PAUSED_KEY = "IS_PAUSED_KEY";
    private static final String SECONDARY_PROGRESS_KEY = "SECONDARY_PROGRESS_KEY";
    private static final String MAX_LENGTH_KEY = "MAX_LENGTH_KEY";
    private static final String TOTAL_LENGTH_KEY = "TOTAL_LENGTH_KEY";
    private static final String GLOBAL_HEIGHT_KEY = "GLOBAL_HEIGHT_KEY";
    private static final String LAST_VOLUME_LEVEL = "last_volume_level";
    private static final String LAST_VOLUME_SWIPE_LEVEL = "last_volume_swipe_level";
    private static final String VERTICAL_SCROLL_ACTION_ACQUIRED = "vertical_scroll_action_acquired";
    /**
     * 350 ms, used for every fade here and for the animated height changes in toggleFullWidth and
     * toggleExpanded.
     */
    private static final int ANIMATION_FADE_DURATION = 0x15e;
    /**
     * bindViews registers this manager as the listener. playFile stops it before each new file and
     * calls startPlayback on it for streamed files.
     */
    public final StreamingMediaPlayer playerState = new StreamingMediaPlayer();
    TextureView videoTextureView;
    /**
     * Built by initProgressTask. While playback runs, each run posts itself again through
     * setProgressUpdates(true).
     */
    Runnable progressTask = null;
    /**
     * Written by togglePlayPause, stop, onPrepared, onError, onCompletion and setPlayingState. It
     * can differ from mediaPlayer.isPlaying(), for example during the 100 ms before onPrepared's
     * deferred start.
     */
    boolean isPlaying = false;
    boolean isPaused = false;
    /**
     * Flipped by toggleZoom and cleared by resizeVideo, which also puts the texture view back to
     * its fitted size.
     */
    boolean isZoomed = false;
    /**
     * Read by onCompletion. When false, playback stops at the end of a file even if the queue has
     * a next entry.
     */
    boolean autoPlay = true;
    private boolean lyricsVisible = false;
    private boolean equalizerVisible = false;
    private boolean videoFullWidth = false;
    private boolean videoExpanded = false;
    private boolean audioMuted = false;
    /**
     * Lets a fling or scroll change the video size only once per gesture. It is cleared only when
     * onGestureFling or onGestureScroll receives flag true.
     */
    private boolean verticalScrollAcquired = false;
    /**
     * Passed to GuiManager.openAddToPlaylistNowPlaying by addToPlaylist.
     */
    private boolean repeatFlag = false;
    /**
     * Stream volume saved when toggleMute mutes, and restored when it unmutes.
     */
    private int lastVolumeLevel = 0;
    /**
     * Last height seen for videoFrameLayout. Starting at -1 makes the first layout pass always
     * call resizeVideo.
     */
    private int globalHeight = -1;
    /**
     * In dp. Converted with AndroidUtils.dpToPx wherever the portrait frame height is set.
     */
    static final int PLAYER_PORTRAIT_HEIGHT = 200;
    private LinearLayout playControlsLayout, volumeLayout;
    private RelativeLayout songSeekControls;
    private RelativeLayout extraControlsLayout;
    private RelativeLayout lyricsLayout;
    private FrameLayout playlistFrame;
    private CardView equalizerLayout;
    private WebView lyricsWebView;
    private TextView autoPlayButton;
    private TextView titleText;
    private TextView horizontalTitleText;
    private TextView volumeText;
    private ImageButton previousButton;
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton horizontalPreviousButton;
    private ImageButton horizontalPlayButton;
    private ImageButton horizontalNextButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private ImageButton addToPlaylistButton;
    private ImageButton shareButton;
    private ImageButton heartButton;
    private ImageButton sleepTimerButton;
    private ImageButton sleepTimerOnButton;
    private ImageButton ringtoneButton;
    private TextView sleepTimerText;
    private SeekBar volumeSeekBar;
    private LyricsLoader lyricsLoader;
    private Handler mainHandler;
    private AudioManager audioManager;
    /**
     * Id of the file whose heart request last came back. While it equals the current file's id,
     * onHeartClicked shows a count of 0 and does not fetch again. addHeartSong clears it before a
     * new request.
     */
    String likedSongId = "";
    /**
     * setProgressVisibility picks one of these two loaders, depending on the RESOLUTION_KEY
     * preference.
     */
    MKLoader progressBar;
    MKLoader progressBarHd;
    RecyclerView playlistView;
    PlayerPlaylistAdapter playlistAdapter;
    ImageView placeholderIcon;
    ImageButton zoomButton, lyricsButton;
    FrameLayout videoFrameLayout;
    /**
     * When the texture becomes available, it is kept in surfaceTexture and attached to the shared
     * MediaPlayer through a new Surface. setupTextureView can then give the same texture to a
     * newly inflated TextureView.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        private boolean surfaceDestroyed = false;
        private boolean frameUpdated = false;
        final Handler handler = new Handler();

        private void refreshTransform() {
            updateTextureMatrix();
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            frameUpdated = true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            surfaceDestroyed = true;
            // Returning false tells TextureView not to release the SurfaceTexture, so the kept
            // surfaceTexture stays valid for the next setupTextureView.
            return false;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            surfaceTexture = surface;
            mediaPlayer.setSurface(new Surface(surfaceTexture));
            refreshTransform();
        }
    };
    // Receives related videos for a single-item queue and appends them to the playlist
    private final Handler playlistHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            // A reply is used only when the id it was requested for equals the current file's id.
            // Related videos that arrive after the user has moved to another file are dropped.
            String requestedId = message.getData().getString(WebSearchLoader.VIDEO_ID_EXTRA);
            String currentId = PlaylistQueue.getInstance().getCurrentFile().getId();
            if (!AndroidUtils.isNullOrEmpty(requestedId) && !AndroidUtils.isNullOrEmpty(currentId) && requestedId.equals(currentId)) {
                ArrayList<YouTubeFile> relatedVideos = message.getData().getParcelableArrayList(WebSearchLoader.VIDEO_ARRAY_EXTRA);
                // Appends only while the queue still has exactly one entry, the same condition
                // under which playSelectedFile requested the list. If the queue has grown in the
                // meantime, nothing is added.
                if (message != null && PlaylistQueue.getInstance().getQueue().size() == 1 && relatedVideos != null && relatedVideos.size() > 0) {
                    PlaylistQueue.getInstance().appendToQueue(relatedVideos);
                    refreshPlaylistAdapter(true);
                }
                super.handleMessage(message);
            }
        }
    };
    private SurfaceTexture surfaceTexture;
    /**
     * Buffered position in seek-bar units (milliseconds of the media). setSecondaryProgress
     * derives it from maxLength and totalLength, and progressTask copies it to both seek bars.
     */
    private int secondaryProgress;
    private int maxLength;
    private long totalLength;
    TextView startTimeText;
    TextView endTimeText;
    TextView horizontalStartTimeText;
    TextView horizontalEndTimeText;
    SeekBar seekBar;
    SeekBar horizontalSeekBar;
    PlaybackSeekListener seekListener;
    GestureDetectorCompat gestureDetectorVideo;
    GestureDetectorCompat gestureDetectorControls;
    GestureDetectorCompat gestureDetectorSeek;
    private Handler heartHandler;
    /**
     * Static, so every PlayerManager instance, including a PlayerManagerWebView, shares this one
     * player, and it outlives rebinding. bindViews registers the listeners again on each bind.
     */
    private static final MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * On the first call, picks PlayerManagerWebView when ServerManager.isPlayStoreMode() is true,
     * and PlayerManager otherwise. Later calls return that same object.
     */
    public static PlayerManager getInstance() {
        if (instance == null) {
            if (ServerManager.isPlayStoreMode()) {
                instance = new PlayerManagerWebView();
            } else {
                instance = new PlayerManager();
            }
        }
        return instance;
    }

    /**
     * A null Bundle is ignored. Views, surfaceTexture and the shuffle and repeat state are not
     * saved here; the icons for shuffle and repeat are read from PlaylistQueue when bindViews
     * runs.
     */
    public void saveState(Bundle outState) {
        if (outState != null) {
            outState.putBoolean(IS_PLAYING_KEY, isPlaying);
            outState.putBoolean(IS_PAUSED_KEY, isPaused);
            outState.putBoolean(ZOOM_FLAG_KEY, isZoomed);
            outState.putBoolean(VIDEO_VERTICAL_EXPANDED_KEY, videoExpanded);
            outState.putBoolean(AUTO_PLAY_KEY, autoPlay);
            outState.putBoolean(LYRICS_VISIBLE_KEY, lyricsVisible);
            outState.putBoolean(EQUALIZER_VISIBLE_KEY, equalizerVisible);
            outState.putBoolean(AUDIO_MUTED_KEY, audioMuted);
            outState.putBoolean(VERTICAL_SCROLL_ACTION_ACQUIRED, verticalScrollAcquired);

            outState.putInt(LAST_VOLUME_SWIPE_LEVEL, lastVolumeSwipeLevel);
            outState.putInt(LAST_VOLUME_LEVEL, lastVolumeLevel);

            outState.putInt(SECONDARY_PROGRESS_KEY, secondaryProgress);
            outState.putInt(MAX_LENGTH_KEY, maxLength);
            outState.putLong(TOTAL_LENGTH_KEY, totalLength);
            outState.putInt(GLOBAL_HEIGHT_KEY, globalHeight);
        }
    }

    /**
     * Each key falls back to the field's current value when it is missing. Outside Play Store
     * mode, updateSeekBarMax reads seekBar, so bindViews must already have run.
     */
    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            isPlaying = savedState.getBoolean(IS_PLAYING_KEY, isPlaying);
            isPaused = savedState.getBoolean(IS_PAUSED_KEY, isPaused);
            isZoomed = savedState.getBoolean(ZOOM_FLAG_KEY, isZoomed);
            videoExpanded = savedState.getBoolean(VIDEO_VERTICAL_EXPANDED_KEY, videoExpanded);
            autoPlay = savedState.getBoolean(AUTO_PLAY_KEY, autoPlay);
            lyricsVisible = savedState.getBoolean(LYRICS_VISIBLE_KEY, lyricsVisible);
            equalizerVisible = savedState.getBoolean(EQUALIZER_VISIBLE_KEY, equalizerVisible);
            audioMuted = savedState.getBoolean(AUDIO_MUTED_KEY, audioMuted);
            verticalScrollAcquired = savedState.getBoolean(VERTICAL_SCROLL_ACTION_ACQUIRED, verticalScrollAcquired);

            lastVolumeSwipeLevel = savedState.getInt(LAST_VOLUME_SWIPE_LEVEL, lastVolumeSwipeLevel);
            lastVolumeLevel = savedState.getInt(LAST_VOLUME_LEVEL, lastVolumeLevel);

            secondaryProgress = savedState.getInt(SECONDARY_PROGRESS_KEY, secondaryProgress);
            maxLength = savedState.getInt(MAX_LENGTH_KEY, maxLength);
            totalLength = savedState.getLong(TOTAL_LENGTH_KEY, totalLength);
            globalHeight = savedState.getInt(GLOBAL_HEIGHT_KEY, globalHeight);
            if (!ServerManager.isPlayStoreMode()) {
                updateSeekBarMax();
            }
        }
    }

    /**
     * Must run on the main thread each time the player layout is inflated. The order matters:
     * bindSeekViews has to come before initProgressTask and setupGestureDetectors, because both
     * use the seek views, and setupTextureView has to come before setupGestureDetectors, which
     * reads videoTextureView's context.
     */
    public void bindViews(View view) {
        landscapeMainLayout = view.findViewById(R.id.landscape_main_layout);
        previousButton = view.findViewById(R.id.player_action_previous_button);
        playButton = view.findViewById(R.id.player_action_play_button);
        nextButton = view.findViewById(R.id.player_action_next_button);

        horizontalPreviousButton = view.findViewById(R.id.player_horizontal_previous_button);
        horizontalPlayButton = view.findViewById(R.id.player_horizontal_play_button);
        horizontalNextButton = view.findViewById(R.id.player_horizontal_next_button);

        songSeekControls = view.findViewById(R.id.player_song_seek_controls);
        extraControlsLayout = view.findViewById(R.id.player_extra_controls_layout);
        playControlsLayout = view.findViewById(R.id.player_play_controls_layout);

        shuffleButton = view.findViewById(R.id.player_button_shuffle);
        repeatButton = view.findViewById(R.id.player_button_repeat);
        addToPlaylistButton = view.findViewById(R.id.player_button_add_to_playlist);
        lyricsButton = view.findViewById(R.id.player_button_lyrics);
        shareButton = view.findViewById(R.id.player_button_share);
        heartButton = view.findViewById(R.id.player_button_heart);
        sleepTimerButton = view.findViewById(R.id.player_button_sleep_timer);
        sleepTimerOnButton = view.findViewById(R.id.player_button_sleep_timer_on);
        sleepTimerText = view.findViewById(R.id.player_textview_sleep_timer);
        zoomButton = view.findViewById(R.id.player_button_zoom_video_land);
        playlistFrame = view.findViewById(R.id.player_playlist_layout);
        playlistView = view.findViewById(R.id.player_playlist_listview);
        progressBar = view.findViewById(R.id.player_progress_bar);
        progressBarHd = view.findViewById(R.id.player_progress_bar_hd);
        titleText = view.findViewById(R.id.player_title_text);

        horizontalTitleText = view.findViewById(R.id.player_horizontal_title_text);

        autoPlayButton = view.findViewById(R.id.player_button_autoplay);
        volumeLayout = view.findViewById(R.id.player_button_volume);
        volumeText = view.findViewById(R.id.player_button_volume_text);
        volumeSeekBar = view.findViewById(R.id.player_button_volume_progressbar);
        lyricsWebView = view.findViewById(R.id.player_webview_lyrics);
        lyricsLayout = view.findViewById(R.id.player_lyrics_layout);
        ringtoneButton = view.findViewById(R.id.player_ringtone_button);
        videoFrameLayout = view.findViewById(R.id.player_frame_layout);
        placeholderIcon = view.findViewById(R.id.player_placeholder_icon);
        equalizerLayout = view.findViewById(R.id.player_equalizer_layout);
        bassSeekBar = view.findViewById(R.id.bass_seek_bar);
        trebleSeekBar = view.findViewById(R.id.treble_seek_bar);
        // Runs on every layout pass, but resizes only when the frame height has changed. For
        // example, a frame that grows from 525 to 1425 px sets globalHeight to 1425 and resizes
        // once; later passes at 1425 px do nothing.
        videoFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (globalHeight != videoFrameLayout.getHeight() && !ServerManager.isPlayStoreMode()) {
                    globalHeight = videoFrameLayout.getHeight();
                    resizeVideo(mediaPlayer);
                }
            }
        });
        disableZoomControls(lyricsWebView);
        setupTextureView(view);
        lyricsLoader = new LyricsLoader(lyricsWebView);
        // Registered again on each bind, because the static player would otherwise keep reporting
        // to whatever was set earlier.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        playerState.setListener(this);
        // setProgressUpdates posts through this handler, so it cannot be called before the first
        // bindViews.
        mainHandler = new Handler();
        bindSeekViews(view);
        initProgressTask();
        initVolume();
        updateRepeatIcon();
        updateShuffleIcon();
        startHeartBeat();
        // Both panels start hidden, with their flags false. restoreState values for lyricsVisible
        // and equalizerVisible are overwritten when bindViews runs after it.
        hideLyrics();
        hideEqualizer();
        setupGestureDetectors();
        zoomButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        horizontalPreviousButton.setOnClickListener(this);
        horizontalPlayButton.setOnClickListener(this);
        horizontalNextButton.setOnClickListener(this);
        lyricsButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        heartButton.setOnClickListener(this);
        sleepTimerButton.setOnClickListener(this);
        sleepTimerText.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        addToPlaylistButton.setOnClickListener(this);
        ringtoneButton.setOnClickListener(this);
        autoPlayButton.setOnClickListener(this);
        volumeLayout.setOnClickListener(this);
    }

    private Equalizer equalizer;
    private SeekBar bassSeekBar;
    private SeekBar trebleSeekBar;

    /**
     * Called lazily from toggleEqualizer. If the constructor throws, equalizer stays null and the
     * method returns before touching the bars, so the next toggleEqualizer tries again.
     */
    private void initEqualizer() {
        try {
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
        } catch (Exception e2) {
            ErrorLogger.logException(e2);
        }
        if (equalizer == null) {
            return;
        }
        equalizer.setEnabled(true);
        final short numberOfBands = equalizer.getNumberOfBands();

        // with an odd band count the middle band follows both seek bars at half level
        short middleBand = -1;
        short bassLow;
        short trebleStart;
        // The bass bar drives bands 0..bassLow and the treble bar drives trebleStart..last. With 5
        // bands, bass gets 0–1, treble 3–4, and band 2 is the middle band. With 4 bands, bass gets
        // 0–1 and treble 2–3.
        if (numberOfBands % 2 == 0) {
            bassLow = (short) (numberOfBands / 2 - 1);
            trebleStart = (short) Math.ceil(numberOfBands / 2.0f);
        } else {
            // With 3 bands this gives bassLow 0, trebleStart 2 and middle band 1, so each bar
            // drives a single band.
            bassLow = (short) ((numberOfBands - 1) / 2 - 1);
            trebleStart = (short) (((numberOfBands - 1) / 2) + 1);

            middleBand = (short) ((numberOfBands - 1) / 2);
        }
        final short finalMiddleBand = middleBand;

        // The upper end of the device's band range in millibels. The bars run from 0 to this
        // value, so they can only set levels of 0 mB or more.
        final short maxLevel = equalizer.getBandLevelRange()[1];

        bassSeekBar.setMax(maxLevel);
        // The bar starts at the current level of the highest bass band. With fromUser false, this
        // setProgress does not reach the change listener below.
        bassSeekBar.setProgress(equalizer.getBandLevel(bassLow));
        bassSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps a scrolling parent from taking over the drag. Returning false lets the
                // SeekBar still handle the touch itself.
                bassSeekBar.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        bassSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user write band levels. With an odd band count, the middle
                // band gets half the value, so progress 1200 puts it at 600 mB. Both bars write
                // the middle band, so whichever bar moved last decides its level.
                if (fromUser) {
                    for (short i = 0; i <= bassLow; i++) {
                        equalizer.setBandLevel(i, (short) progress);
                        if (finalMiddleBand != -1) {
                            equalizer.setBandLevel(finalMiddleBand, (short) (progress / 2));
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        trebleSeekBar.setMax(maxLevel);
        trebleSeekBar.setProgress(equalizer.getBandLevel(trebleStart));
        trebleSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                trebleSeekBar.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        trebleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Drives every band from trebleStart up to the last band, and with an odd band
                // count also sets the middle band to half the value.
                if (fromUser) {
                    for (short i = trebleStart; i < numberOfBands; i++) {
                        equalizer.setBandLevel(i, (short) progress);
                        if (finalMiddleBand != -1) {
                            equalizer.setBandLevel(finalMiddleBand, (short) (progress / 2));
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Touches on the video frame go to PlayerGestureDetector. The control views get a combined
     * listener from attachPressTouchListener, built on a tap detector and ScrollGestureDetector.
     */
    private void setupGestureDetectors() {
        gestureDetectorVideo = new GestureDetectorCompat(GuiManager.getInstance().getActivity(), new PlayerGestureDetector(this, ViewConfiguration.get(videoTextureView.getContext())));
        gestureDetectorVideo.setIsLongpressEnabled(true);
        videoFrameLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops parents from intercepting, so vertical swipes over the video reach the
                // detector instead of scrolling the screen.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return gestureDetectorVideo.onTouchEvent(event);
            }
        });
        gestureDetectorControls = new GestureDetectorCompat(GuiManager.getInstance().getActivity(), new ScrollGestureDetector(this, ViewConfiguration.get(videoFrameLayout.getContext())));
        gestureDetectorSeek = new GestureDetectorCompat(GuiManager.getInstance().getActivity(), new TapGestureListener());

        attachPressTouchListener(songSeekControls);
        attachPressTouchListener(extraControlsLayout);
        attachPressTouchListener(playControlsLayout);
        attachPressTouchListener(startTimeText);
        attachPressTouchListener(seekBar);
        attachPressTouchListener(endTimeText);
        attachPressTouchListener(repeatButton);
        attachPressTouchListener(previousButton);
        attachPressTouchListener(playButton);
        attachPressTouchListener(nextButton);
        attachPressTouchListener(shuffleButton);
        attachPressTouchListener(addToPlaylistButton);
        attachPressTouchListener(lyricsButton);
        attachPressTouchListener(sleepTimerButton);
        attachPressTouchListener(sleepTimerText);
        attachPressTouchListener(shareButton);
        attachPressTouchListener(heartButton);
        attachPressTouchListener(volumeLayout);
        attachPressTouchListener(autoPlayButton);
    }


    /**
     * When the tap detector recognizes the event, the view is marked pressed and the event is
     * passed on (false), so the view's own click handling still runs. Otherwise the scroll
     * detector decides whether the event is consumed. This replaces any touch listener the view
     * had before.
     */
    private void attachPressTouchListener(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetectorSeek.onTouchEvent(event)) {
                    v.setPressed(true);
                    return false;
                } else {
                    return gestureDetectorControls.onTouchEvent(event);
                }
            }
        });
    }

    /**
     * Loops the heart_beat_icon animation on the placeholder until hidePlaceholder clears it.
     */
    private void startHeartBeat() {
        Animation animation = AnimationUtils.loadAnimation(placeholderIcon.getContext(), R.anim.heart_beat_icon);
        placeholderIcon.startAnimation(animation);
    }

    public RelativeLayout getLandscapeMainLayout() {
        return landscapeMainLayout;
    }

    /**
     * Static and rebuilt by every prepareAnimations call. When fadeIn ends, it starts whatever
     * fadeOutTitleDelayed exists at that moment, which belongs to the most recent
     * prepareAnimations call.
     */
    private static AlphaAnimation fadeOut;
    private static AlphaAnimation fadeIn;
    private static AlphaAnimation fadeOutDelayed;
    private static AlphaAnimation fadeOutTitleDelayed;

    /**
     * Sets up the chain fadeIn (350 ms) → visible → fadeOutTitleDelayed (2000 ms wait, then 350
     * ms) → GONE, so a shown view disappears about 2.7 s after the fade-in starts. With
     * updateTitle false, the title is reset to the current file's title right away. With true,
     * text set by the caller stays on screen and is replaced by the song title only after the
     * fade-out ends. With notifyStatus, the tab layout slides in as the fade starts and out when
     * it ends.
     */
    private void prepareAnimations(final View target, final boolean updateTitle, final boolean notifyStatus) {
        if (!updateTitle && titleText != null && PlaylistQueue.getInstance().getCurrentFile() != null) {
            titleText.setText(PlaylistQueue.getInstance().getCurrentFile().getTitle());
        }
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(ANIMATION_FADE_DURATION);
        fadeOut.setStartOffset(0);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(ANIMATION_FADE_DURATION);
        fadeIn.setStartOffset(0);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.VISIBLE);
                target.startAnimation(fadeOutTitleDelayed);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                if (notifyStatus) {
                    GuiManager.getInstance().slideTabLayoutIn();
                }
            }
        });

        fadeOutDelayed = new AlphaAnimation(1.0f, 0.0f);
        fadeOutDelayed.setDuration(ANIMATION_FADE_DURATION);
        fadeOutDelayed.setStartOffset(2000);
        fadeOutDelayed.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        fadeOutTitleDelayed = new AlphaAnimation(1.0f, 0.0f);
        fadeOutTitleDelayed.setDuration(ANIMATION_FADE_DURATION);
        fadeOutTitleDelayed.setStartOffset(2000);
        fadeOutTitleDelayed.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.GONE);
                if (updateTitle && titleText != null && PlaylistQueue.getInstance().getCurrentFile() != null) {
                    titleText.setText(PlaylistQueue.getInstance().getCurrentFile().getTitle());
                }
                if (notifyStatus) {
                    GuiManager.getInstance().slideTabLayoutOut();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * Fades the landscape overlay in and hides it again after the delay, sliding the tab layout in
     * and back out along the way.
     */
    public void showControls() {
        prepareAnimations(landscapeMainLayout, DONT_REFRESH_PLAYLIST, true);
        landscapeMainLayout.startAnimation(fadeIn);
    }

    public void hideControls() {
        prepareAnimations(landscapeMainLayout, DONT_REFRESH_PLAYLIST, false);
        landscapeMainLayout.startAnimation(fadeOut);
        GuiManager.getInstance().slideTabLayoutOut();
    }

    /**
     * Does nothing outside portrait orientation. In that case, the title replacement that
     * updateTitle true would trigger at the end of the fade also never happens.
     */
    public void showTitle(boolean updateTitle) {
        if (GuiManager.getInstance().getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            prepareAnimations(titleText, updateTitle, false);
            titleText.startAnimation(fadeIn);
        }
    }

    public void scrollToCurrentFile() {
        if (playlistView != null && playlistView.getAdapter() != null) {
            playlistView.smoothScrollToPosition(PlaylistQueue.getInstance().getIndex());
        }
    }

    public void hideTitle() {
        prepareAnimations(titleText, DONT_REFRESH_PLAYLIST, false);
        titleText.startAnimation(fadeOut);
    }

    /**
     * Scales the texture view's current laid-out size by 1.5 or back by 1/1.5. For example,
     * 1080×608 zooms to 1620×912 and returns to 1080×608. Truncation can lose a pixel per cycle:
     * 1001 becomes 1501, then 1000. A view not yet laid out has size 0 and gets 0×0. The ad is
     * shown only when zooming in with trackAd true.
     */
    public void toggleZoom(boolean callAnalytics, boolean trackAd) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) videoTextureView.getLayoutParams();
        if (isZoomed) {
            params.width = (int) (videoTextureView.getWidth() / 1.5);
            params.height = (int) (videoTextureView.getHeight() / 1.5);
            AnalyticsManager.instance.eventCustom("video_zoomed_out");
        } else {
            params.width = (int) (videoTextureView.getWidth() * 1.5);
            params.height = (int) (videoTextureView.getHeight() * 1.5);
            AnalyticsManager.instance.eventCustom("video_zoomed_in");
            if (trackAd) {
                InterstitialAds.showAdForKey("3");
            }
        }
        videoTextureView.setLayoutParams(params);
        isZoomed = !isZoomed;
    }

    public void updateZoomButton() {
        if (zoomButton != null) {
            if (isZoomed) {
                zoomButton.setImageResource(R.drawable.ic_action_disable_video_zoom);
            } else {
                zoomButton.setImageResource(R.drawable.ic_action_enable_video_zoom);
            }
        }
    }

    private void disableZoomControls(WebView webView) {
        try {
            webView.getSettings().setDisplayZoomControls(false);
        } catch (Exception e2) {
            ErrorLogger.logException(e2);
        }
    }

    /**
     * When a SurfaceTexture kept from an earlier bind exists, it is handed to the new view right
     * away, so the player keeps its surface across recreation. Otherwise onSurfaceTextureAvailable
     * supplies it later.
     */
    private void setupTextureView(View view) {
        videoTextureView = view.findViewById(R.id.player_texture_view);
        if (surfaceTexture != null) {
            videoTextureView.setSurfaceTexture(surfaceTexture);
        }
        videoTextureView.setSurfaceTextureListener(surfaceTextureListener);
    }

    /**
     * Reads the view's current transform into a new Matrix and applies it back to the view.
     */
    private void updateTextureMatrix() {
        Matrix matrix = videoTextureView.getTransform(null);
        videoTextureView.setTransform(matrix);
    }

    private void bindSeekViews(View view) {
        horizontalSeekBar = view.findViewById(R.id.player_horizontal_seek_bar_progress);
        horizontalStartTimeText = view.findViewById(R.id.player_horizontal_start_time_text);
        horizontalEndTimeText = view.findViewById(R.id.player_horizontal_end_time_text);

        seekBar = view.findViewById(R.id.player_seek_bar_progress);
        startTimeText = view.findViewById(R.id.player_start_time_text);
        endTimeText = view.findViewById(R.id.player_end_time_text);
    }

    /**
     * One PlaybackSeekListener serves both seek bars. Each run posts itself again 100 ms later.
     * When it skips, because the user is dragging or the duration is -1, it does not post again,
     * so the loop stays stopped until setProgressUpdates(true) is called.
     */
    void initProgressTask() {
        seekListener = new PlaybackSeekListener(mediaPlayer, startTimeText, endTimeText, horizontalStartTimeText, horizontalEndTimeText);
        seekBar.setOnSeekBarChangeListener(seekListener);
        horizontalSeekBar.setOnSeekBarChangeListener(seekListener);
        progressTask = new Runnable() {

            @Override
            public void run() {
                if (!seekListener.isTracking() && mediaPlayer != null && mediaPlayer.getDuration() != -1) {
                    final int duration = mediaPlayer.getDuration();
                    final int current = mediaPlayer.getCurrentPosition();
                    startTimeText.setText(TimeUtils.formatDuration(current));
                    endTimeText.setText(TimeUtils.formatDuration(duration));
                    horizontalStartTimeText.setText(TimeUtils.formatDuration(current));
                    horizontalEndTimeText.setText(TimeUtils.formatDuration(duration));
                    seekBar.setProgress(current);
                    seekBar.setSecondaryProgress(secondaryProgress);
                    horizontalSeekBar.setProgress(current);
                    horizontalSeekBar.setSecondaryProgress(secondaryProgress);
                    setProgressUpdates(true);
                } else {
                    ErrorLogger.log("updateProgressTask did nothing");
                }
            }
        };
    }


    /**
     * Stream volume captured when a volume swipe starts. onGestureMove adds each step offset to
     * this base instead of to the live volume.
     */
    private int lastVolumeSwipeLevel;

    /**
     * The bar's range is 0 to the music stream's maximum. Its touch listener forwards every event
     * to the parent LinearLayout and consumes it, so the bar never moves under the finger and only
     * shows values passed to setVolumeLevel.
     */
    private void initVolume() {
        audioManager = AppUtils.getAudioManager(volumeSeekBar.getContext());
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(volume);
        volumeSeekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LinearLayout parent = (LinearLayout) v.getParent();
                parent.onTouchEvent(event);
                return true;
            }
        });
        setVolumeLevel(volume);
    }

    /**
     * Each true call posts one more copy of progressTask, and each copy keeps posting itself.
     * Repeated calls while running therefore add more update chains, and false removes every
     * pending copy.
     */
    public void setProgressUpdates(boolean enabled) {
        if (enabled) {
            mainHandler.postDelayed(progressTask, 100);
        } else {
            mainHandler.removeCallbacks(progressTask);
        }
    }

    /**
     * Streaming is always stopped first. Top100Video items and files PlaylistDatabase does not
     * report as cached go to StreamingMediaPlayer with the loader shown. Cached files go to
     * loadFile. Any exception is logged and playback does not start.
     */
    public void playFile(final YouTubeFile file) {
        try {
            playerState.stop();
            if (file instanceof Top100Video || !PlaylistDatabase.getInstance().isVideoCached(file)) {
                setProgressVisibility(View.VISIBLE);
                playerState.startPlayback(mediaPlayer, file);
            } else {
                loadFile(file);
            }
        } catch (Exception e2) {
            ErrorLogger.logException(e2);
        }
    }

    /**
     * GONE hides the standard loader if it is visible, and otherwise the HD one. If both are
     * visible, only the standard one is hidden. VISIBLE shows the HD loader when the
     * RESOLUTION_KEY preference (default "18") equals "22", and the standard loader for any other
     * value. Any other visibility value changes nothing.
     */
    void setProgressVisibility(int visible) {
        try {
            if (visible == View.GONE) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(visible);
                } else if (progressBarHd.getVisibility() == View.VISIBLE) {
                    progressBarHd.setVisibility(visible);
                }
            } else if (visible == View.VISIBLE) {
                if (PreferenceStore.getInstance().getStringWithDefault("RESOLUTION_KEY", "18").equals("22")) {
                    progressBarHd.setVisibility(visible);
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBarHd.setVisibility(View.GONE);
                    progressBar.setVisibility(visible);
                }
            }
        } catch (Exception e2) {
            ErrorLogger.logException(e2);
        }
    }

    /**
     * Plays a cached file from the path stored in getImageUrl. If that path is empty or the file
     * is missing, StoragePaths is searched by id; a path it finds is saved to the database before
     * prepare. The player is always reset, so a new data source can be set even when stop was
     * skipped.
     */
    private void loadFile(final YouTubeFile file) {
        YouTubeFile fetchedVideo = PlaylistDatabase.getInstance().getVideoById(file.getId());
        PlaylistQueue.getInstance().setCurrentFile(fetchedVideo);
        secondaryProgress = 0;
        if (isPlaying) {
            mediaPlayer.stop();
            isPlaying = false;
        }
        mediaPlayer.reset();
        try {
            if (fetchedVideo.getImageUrl() == null || fetchedVideo.getImageUrl().equals("") || !new File(fetchedVideo.getImageUrl()).exists()) {
                String findVideoFile = StoragePaths.getInstance().findVideoFile(fetchedVideo.getId());
                if (TextUtils.isEmpty(findVideoFile)) {
                    throw new IOException();
                }
                fetchedVideo.setImageUrl(findVideoFile);
                PlaylistDatabase.getInstance().updateVideoFull(fetchedVideo);
                GuiManager.getInstance().openPlaylist(fetchedVideo.getId());
            }
            mediaPlayer.setDataSource(fetchedVideo.getImageUrl());
            mediaPlayer.prepare();
        } catch (IOException e2) {
            ErrorLogger.logException(e2);
            StoragePaths.getInstance().deleteFile(fetchedVideo.getImageUrl());
            fetchedVideo.setIsInFavorite(0);
            fetchedVideo.setImageUrl("");
            PlaylistDatabase.getInstance().updateVideoFull(fetchedVideo);
            GuiManager.getInstance().openPlaylist(fetchedVideo.getId());
            playSelectedFile(fetchedVideo);
        } catch (Exception e2) {
            ErrorLogger.logException(e2);
        }
    }

    /**
     * The placeholder is hidden whenever it is visible, whatever the argument is. The
     * hidePlaceholder flag only decides whether the title fade runs, and that fade resets the
     * title text at once (updateTitle false).
     */
    void updateFileInfo(YouTubeFile file, boolean hidePlaceholder) {
        if (lyricsLayout.getVisibility() == View.VISIBLE) {
            updateLyricsFile();
        }
        if (placeholderIcon.getVisibility() == View.VISIBLE) {
            hidePlaceholder();
        }
        titleText.setText(file.getTitle());
        horizontalTitleText.setText(file.getTitle());
        if (hidePlaceholder) {
            showTitle(DONT_REFRESH_PLAYLIST);
        }
    }

    private void hidePlaceholder() {
        placeholderIcon.clearAnimation();
        placeholderIcon.setVisibility(View.GONE);
    }

    /**
     * file must be non-null, because updateFileInfo reads its title. Thumbnails are switched off
     * here and back on when onPrepared refreshes the adapter. A one-entry queue triggers a
     * related-videos request that playlistHandler appends. A file without an id plays only if it
     * is a Top100Video, through a title search.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void playSelectedFile(final YouTubeFile file) {
        refreshPlaylistAdapter(false);
        if (mediaPlayer.isPlaying()) {
            stop();
        }
        isPaused = false;
        PlaylistQueue.getInstance().setCurrentFile(file);
        if (PlaylistQueue.getInstance().getQueue().size() == 1) {
            SearchManager2.getInstance().fetchRelatedVideos(playlistHandler, file);
        }
        if (file != null && file.getId() != null) {
            playFile(file);
        } else if (file instanceof Top100Video) {
            searchRelatedFor(file);
        }
        updateFileInfo(file, ANIMATE);
    }

    /**
     * With a positive player position and a non-empty getCounterText, the position is stored on
     * the file with setIsInPlayList and the stream is rebuilt through recoverPlayer. Otherwise the
     * current file is started again on the UI thread from the beginning, without the
     * related-videos request or playlist refresh that playSelectedFile does.
     */
    public void playLastFileFromPosition() {
        ErrorLogger.log("PlayFileLastFileWithLastPosition called");
        final YouTubeFile fetchedVideo = PlaylistQueue.getInstance().getCurrentFile();
        if (mediaPlayer.getCurrentPosition() > 0 && AndroidUtils.isNotEmpty(fetchedVideo.getCounterText())) {
            int time = mediaPlayer.getCurrentPosition();
            fetchedVideo.setIsInPlayList(time);
            recoverPlayer(fetchedVideo);
        } else {
            GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (fetchedVideo != null) {
                        if (mediaPlayer.isPlaying()) {
                            stop();
                        }
                        isPaused = false;
                        PlaylistQueue.getInstance().setCurrentFile(fetchedVideo);
                        if (fetchedVideo != null && fetchedVideo.getId() != null) {
                            playFile(fetchedVideo);
                        } else if (fetchedVideo instanceof Top100Video) {
                            searchRelatedFor(fetchedVideo);
                        }
                        updateFileInfo(fetchedVideo, DONT_REFRESH_PLAYLIST);
                    }
                }
            });
        }
    }

    public void recoverPlayer(final YouTubeFile position) {
        ErrorLogger.log("recoverPlayerWithPositionAndUrl called");
        // Runs on the UI thread and uses the file's getCounterText value directly as the data
        // source. Errors are logged and leave the player reset.
        GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    stop();
                    mediaPlayer.reset();
                    // stop() only resets the player when isPlaying is set, so reset() follows it.
                    // prepareAsync returns at once, and playback continues in onPrepared.
                    mediaPlayer.setDataSource(position.getCounterText());
                    mediaPlayer.prepareAsync();
                } catch (Exception e2) {
                    ErrorLogger.logException(TAG, e2);
                }
            }
        });
    }

    /**
     * The loader is shown before the network check. Without network nothing is searched and the
     * loader is left visible. The first search result replaces a one-entry queue, is added to
     * history and is played. An empty result list moves on through playNextFromSearch. A null
     * result or a missing activity is ignored.
     */
    void searchRelatedFor(YouTubeFile file) {
        setProgressVisibility(View.VISIBLE);
        if (AndroidUtils.isNetworkAvailable(GuiManager.getInstance().getActivity())) {
            SearchManager2.getInstance().search(file.getTitle(), new Handler() {

                @Override
                public void handleMessage(Message message) {
                    if (message.obj != null && GuiManager.getInstance().getActivity() != null) {
                        ArrayList<YouTubeFile> videos = (ArrayList<YouTubeFile>) message.obj;
                        if (videos.size() > 0) {
                            YouTubeFile results = videos.get(0);
                            ArrayList<YouTubeFile> relatedVideos = PlaylistQueue.getInstance().getQueue();
                            if (relatedVideos != null && relatedVideos.size() == 1) {
                                ArrayList<YouTubeFile> selectedVideos = new ArrayList<YouTubeFile>();
                                selectedVideos.add(results);
                                PlaylistQueue.getInstance().setQueue(selectedVideos, 0);
                            }
                            HistoryFragment.getInstance().addFile(results);
                            PlayerManager.getInstance().playSelectedFile(results);
                        } else {
                            playNextFromSearch();
                        }
                    }
                }
            }, SearchManager3.SearchOrder.RELEVANCE, "first_search_UNIQUE@");
        }
    }

    /**
     * Unlike playNext, this does not check allowPlayback. When the queue has no next entry,
     * playback stops, the list is refreshed with thumbnails and the loader is hidden.
     */
    public void playNextFromSearch() {
        GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                YouTubeFile nextFile = PlaylistQueue.getInstance().next();
                if (nextFile != null) {
                    stop();
                    playSelectedFile(nextFile);
                } else {
                    stop();
                    refreshPlaylistAdapter(REFRESH_PLAYLIST);
                    setProgressVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * next() is called on the caller's thread, and the switch happens on the UI thread. A null
     * next entry leaves the current playback untouched. Top100Video items are not added to
     * history.
     */
    public void playNext() {
        if (allowPlayback || (!allowPlayback && MainActivity.isActivityVisible)) {
            final YouTubeFile nextFile = PlaylistQueue.getInstance().next();
            if (nextFile != null) {
                GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        stop();
                        if (!(nextFile instanceof Top100Video)) {
                            HistoryFragment.getInstance().addFile(nextFile);
                        }
                        playSelectedFile(nextFile);
                    }
                });
            }
        }
    }

    /**
     * Mirrors playNext, using PlaylistQueue.previous(). A null result does nothing.
     */
    public void playPrevious() {
        if (allowPlayback || (!allowPlayback && MainActivity.isActivityVisible)) {
            final YouTubeFile previousFile = PlaylistQueue.getInstance().previous();
            if (previousFile != null) {
                GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        stop();
                        if (!(previousFile instanceof Top100Video)) {
                            HistoryFragment.getInstance().addFile(previousFile);
                        }
                        playSelectedFile(previousFile);
                    }
                });
            }
        }
    }

    /**
     * Does nothing without a current file. Pausing always works. Resuming needs allowPlayback or a
     * visible activity, and otherwise the call is silently ignored. Both branches update the
     * notification service so its state matches.
     */
    public void togglePlayPause() {
        ErrorLogger.log("PlayerManager play called");
        if (PlaylistQueue.getInstance().getCurrentFile() != null) {
            if (isPlaying) {
                mediaPlayer.pause();
                isPlaying = false;
                isPaused = true;
                setPlayingState(false);
                GuiManager.getInstance().startNotificationService();
            } else {
                if (allowPlayback || (!allowPlayback && MainActivity.isActivityVisible)) {
                    mediaPlayer.start();
                    isPlaying = true;
                    isPaused = false;
                    setPlayingState(true);
                    GuiManager.getInstance().startNotificationService();
                    GuiManager.getInstance().getActivity().updatePlaybackState(4L, PlaylistQueue.getInstance().getCurrentFile());
                }
            }
        }

    }

    /**
     * Acts only when both the isPlaying flag and the player itself report playing, then goes
     * through togglePlayPause's pause branch.
     */
    public void pause() {
        ErrorLogger.log("PlayerManager pause called");
        if (isPlaying && mediaPlayer != null && mediaPlayer.isPlaying()) {
            togglePlayPause();
        }
    }

    /**
     * Guarded by the isPlaying flag. If the flag is false while the player is actually running,
     * nothing is stopped. After reset the player is idle and needs a new data source.
     */
    public void stop() {
        ErrorLogger.log("PlayerManager - stop called and is playing : " + isPlaying);
        if (isPlaying && mediaPlayer != null) {
            setProgressUpdates(false);
            isPlaying = false;
            setPlayingState(false);
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * Synchronous part: record the duration as maxLength, start the progress loop, switch
     * thumbnails on, show the pause icon, set both seek bar maximums to the duration and hide the
     * loader. The start itself is deferred 100 ms and checks the playback condition only then. If
     * it fails, the player stays prepared but not started, while isPlaying has already been set
     * true here.
     */
    @Override
    public void onPrepared(final MediaPlayer player) {
        ErrorLogger.log("PlayerManager - onPrepared called");
        ServerSwitchManager.getInstance().setOnPreparedFlag(true);
        GuiManager.getInstance().getActivity().updatePlaybackState(4L, PlaylistQueue.getInstance().getCurrentFile());
        GuiManager.getInstance().startNotificationService();
        setMaxLength(player.getDuration());
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (allowPlayback || (!allowPlayback && MainActivity.isActivityVisible)) {
                    // getRank is used as the resume position in milliseconds. After seeking,
                    // setIsInPlayList(0) is called on the file, the same setter
                    // playLastFileFromPosition uses to store a position.
                    int seekTime = PlaylistQueue.getInstance().getCurrentFile().getRank();
                    if (seekTime > 0) {
                        player.seekTo(seekTime);
                        PlaylistQueue.getInstance().getCurrentFile().setIsInPlayList(0);
                    }
                    player.start();
                }
                resizeVideo(player);
                updateZoomButton();
            }
        }, 100);
        setProgressUpdates(true);
        refreshPlaylistAdapter(REFRESH_PLAYLIST);
        setPlayingState(true);
        seekBar.setMax(player.getDuration());
        horizontalSeekBar.setMax(player.getDuration());
        isPlaying = true;
        setProgressVisibility(View.GONE);
        // A file whose isChecked is true shows a full buffer bar. Otherwise secondaryProgress
        // restarts at 0, unless forceProgressReset is set.
        if (PlaylistQueue.getInstance().getCurrentFile().isChecked()) {
            secondaryProgress = seekBar.getMax();
            seekBar.setSecondaryProgress(seekBar.getMax());
            horizontalSeekBar.setSecondaryProgress(horizontalSeekBar.getMax());
        } else if (!forceProgressReset) {
            secondaryProgress = 0;
        }
        checkDuration(PlaylistQueue.getInstance().getCurrentFile());
    }

    /**
     * Only a known positive duration is stored, and only when the file's getFilePath is empty or
     * "0". After storing, onFileSelected refreshes the playlist and history views for that file.
     */
    private void checkDuration(YouTubeFile file) {
        final int duration = mediaPlayer.getDuration();
        if (file != null && duration > 0 && (TextUtils.isEmpty(file.getFilePath()) || file.getFilePath().equals("0"))) {
            storeDuration(file, duration);
            onFileSelected(file);
        }
    }

    /**
     * Marks HistoryFragment inactive, tells PlaylistManager2 the playlist changed for this file's
     * id, refreshes the history view and, if the player list is bound, its cache status.
     */
    @Override
    public void onFileSelected(YouTubeFile file) {
        HistoryFragment.getInstance().setActive(false);
        PlaylistManager2.getInstance().onPlaylistUpdated(true, file.getId(), true);
        SearchManager3.getInstance().refreshHistoryView();
        if (getInstance().playlistView != null) {
            getInstance().refreshPlaylist();
        }
    }

    @Override
    public void onFileDeleted(YouTubeFile file) {
        // updateTitle is true, so this text stays for the whole fade and the song title replaces
        // it only afterwards.
        titleText.setText(GuiManager.getInstance().getActivity().getString(R.string.player_cache_complete));
        showTitle(true);
    }

    /**
     * The duration is rounded to seconds by TimeUtils.roundUpSeconds, written into the description
     * field as a string and saved with updateVideoFull.
     */
    void storeDuration(YouTubeFile file, final int duration) {
        file.setDescription(String.valueOf(TimeUtils.roundUpSeconds(duration)));
        PlaylistDatabase.getInstance().updateVideoFull(file);
    }

    private void updateSeekBarMax() {
        if (mediaPlayer != null) {
            seekBar.setMax(mediaPlayer.getDuration());
            horizontalSeekBar.setMax(mediaPlayer.getDuration());
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not call onCompletion
     * afterwards. The player is not reset here. Only the progress loop, the icon, the flag and the
     * loader are cleared.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        setProgressUpdates(false);
        setPlayingState(false);
        isPlaying = false;
        setProgressVisibility(View.GONE);
        return true;
    }

    /**
     * In Play Store mode, PLAY, NEXT and PREVIOUS are ignored while the activity is hidden. EXIT
     * always reaches GuiManager.
     */
    public void handleCommand(int command) {
        if (command == PLAY) {
            if (ServerManager.isPlayStoreMode() && !MainActivity.isActivityVisible) {
                return;
            }
            togglePlayPause();
        } else if (command == NEXT) {
            if (ServerManager.isPlayStoreMode() && !MainActivity.isActivityVisible) {
                return;
            }
            playNext();
        } else if (command == PREVIOUS) {
            if (ServerManager.isPlayStoreMode() && !MainActivity.isActivityVisible) {
                return;
            }
            playPrevious();
        } else if (command == EXIT) {
            GuiManager.getInstance().exitAppNow();
        }
    }

    /**
     * Fits the video into videoFrameLayout while keeping its aspect ratio, and clears isZoomed. A
     * video height of 0 returns at once, before any view is touched. The zoom icon is not updated
     * here; callers such as onPrepared and onOrientationChanged do that.
     */
    private void resizeVideo(MediaPlayer mp) {
        isZoomed = false;
        final int videoWidth = mp.getVideoWidth();
        final int videoHeight = mp.getVideoHeight();
        if (videoHeight == 0) {
            return;
        }
        final DisplayMetrics metrics = new DisplayMetrics();
        GuiManager.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int screenWidth = metrics.widthPixels;
        int orientation = GuiManager.getInstance().getActivity().getResources().getConfiguration().orientation;
        if (videoTextureView != null) {
            ViewGroup.LayoutParams layoutParams = videoTextureView.getLayoutParams();
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape example: a 1280×720 video in a 2000×1000 frame gives a fitted height
                // of 1125. That exceeds 1000, so the else branch fits to the height instead and
                // produces 1777×1000.
                int proportionateHeight = (int) (((float) videoHeight) / ((float) videoWidth) * videoFrameLayout.getWidth());
                if (proportionateHeight < videoFrameLayout.getHeight()) {
                    layoutParams.width = videoFrameLayout.getWidth();
                    layoutParams.height = proportionateHeight;
                } else {
                    layoutParams.width = (int) (((float) videoWidth) / ((float) videoHeight) * videoFrameLayout.getHeight());
                    layoutParams.height = videoFrameLayout.getHeight();
                }
            } else {
                // In portrait, proportionateHeight holds the width that fits the frame height. A
                // 1280×720 video in a 525 px tall frame gives 933, which stays under a 1080 px
                // screen, so the view becomes 933×525. A wider result would switch to full frame
                // width, with the height taken from the screen width.
                int proportionateHeight = (int) (((float) videoWidth) / ((float) videoHeight) * videoFrameLayout.getHeight());
                if (proportionateHeight > screenWidth) {
                    layoutParams.width = videoFrameLayout.getWidth();
                    layoutParams.height = (int) (((float) videoHeight) / ((float) videoWidth) * screenWidth);
                } else {
                    layoutParams.width = proportionateHeight;
                    layoutParams.height = videoFrameLayout.getHeight();
                }
            }
            videoTextureView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The portrait and landscape rows call the same actions. The volume area mutes in Play Store
     * mode and opens the equalizer otherwise. The zoom button passes trackAd false, so no ad is
     * shown.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.player_action_play_button:
                togglePlayPause();
                break;
            case R.id.player_action_previous_button:
                playPrevious();
                break;
            case R.id.player_action_next_button:
                playNext();
                break;

            case R.id.player_horizontal_play_button:
                togglePlayPause();
                break;
            case R.id.player_horizontal_previous_button:
                playPrevious();
                break;
            case R.id.player_horizontal_next_button:
                playNext();
                break;

            case R.id.player_button_shuffle:
                toggleShuffle();
                break;
            case R.id.player_button_repeat:
                cycleRepeatMode();
                break;
            case R.id.player_button_lyrics:
                toggleLyrics();
                break;
            case R.id.player_button_share:
                sharePlayer();
                break;
            case R.id.player_button_heart:
                onHeartClicked();
                break;
            case R.id.player_button_sleep_timer:
                toggleSleepTimer();
                break;
            case R.id.player_button_add_to_playlist:
                addToPlaylist();
                break;
            case R.id.player_button_zoom_video_land:
                toggleZoom(true, DONT_REFRESH_PLAYLIST);
                updateZoomButton();
                break;
            case R.id.player_textview_sleep_timer:
                toggleSleepTimer();
                break;
            case R.id.player_ringtone_button:
                new RingtoneDialog();
                break;
            case R.id.player_button_autoplay:
                toggleAutoPlay();
                break;
            case R.id.player_button_volume:
                if (ServerManager.isPlayStoreMode()) {
                    toggleMute();
                } else {
                    toggleEqualizer();
                }
                break;
            default:
        }
    }

    /**
     * Steps back one size level at a time: zoom out if expanded and zoomed, collapse if only
     * expanded, otherwise toggle full width.
     */
    private void toggleVideoSize() {
        AnalyticsManager.instance.eventCustom("video_resize_clicked");
        if (videoExpanded && isZoomed) {
            toggleZoom(true, DONT_REFRESH_PLAYLIST);
        } else if (videoExpanded) {
            toggleExpanded(true);
        } else {
            toggleFullWidth(true);
        }
    }

    /**
     * Collapsing animates back to the 200 dp portrait height, or jumps there instantly when
     * useAnimation is false. Expanding always uses the 350 ms duration.
     */
    private void toggleFullWidth(boolean useAnimation) {
        if (videoFullWidth) {
            int h = AndroidUtils.dpToPx(videoFrameLayout.getContext(), PLAYER_PORTRAIT_HEIGHT);
            ViewAnimations.animateHeight(videoFrameLayout, h, useAnimation ? ANIMATION_FADE_DURATION : 0, null);
        } else {
            ViewAnimations.expandHeight(videoFrameLayout, ANIMATION_FADE_DURATION, null);
        }
        videoFullWidth = !videoFullWidth;
        AnalyticsManager.instance.eventCustom("video_resize");
    }

    /**
     * Expanding adds the playlist's current height to the 200 dp base. If dpToPx gives 525 px and
     * the list is 900 px tall, the frame animates to 1425 px. Only expanding triggers the
     * interstitial.
     */
    public void toggleExpanded(boolean useAnimation) {
        if (videoExpanded) {
            int h = AndroidUtils.dpToPx(videoFrameLayout.getContext(), PLAYER_PORTRAIT_HEIGHT);
            ViewAnimations.animateHeight(videoFrameLayout, h, useAnimation ? ANIMATION_FADE_DURATION : 0, null);
            AnalyticsManager.instance.eventCustom("video_resize_contract");
        } else {
            int h = AndroidUtils.dpToPx(videoFrameLayout.getContext(), PLAYER_PORTRAIT_HEIGHT) + playlistView.getHeight();
            ViewAnimations.animateHeight(videoFrameLayout, h, useAnimation ? ANIMATION_FADE_DURATION : 0, null);
            AnalyticsManager.instance.eventCustom("video_resize_expand");
            InterstitialAds.showAdForKey("4");
        }
        videoExpanded = !videoExpanded;
    }

    /**
     * The text turns blue while auto play is on and white while it is off. onCompletion reads the
     * flag.
     */
    private void toggleAutoPlay() {
        autoPlay = !autoPlay;
        autoPlayButton.setTextColor(autoPlay ? ContextCompat.getColor(autoPlayButton.getContext(), R.color.app_blue) : ContextCompat.getColor(autoPlayButton.getContext(), R.color.white));
        AnalyticsManager.instance.eventCustom("autoplay");
    }

    /**
     * Muting saves the current stream volume and sets it to 0. Unmuting restores the saved level.
     * The flag value 1 is AudioManager.FLAG_SHOW_UI, so the system volume panel appears.
     * syncVolume and getSystemVolume can clear audioMuted, after which the next toggle mutes again
     * instead of restoring.
     */
    private void toggleMute() {
        audioMuted = !audioMuted;
        AudioManager audioManager = AppUtils.getAudioManager(volumeLayout.getContext());
        if (audioMuted) {
            lastVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 1);
            setVolumeLevel(0);
            AnalyticsManager.instance.eventCustom("volume_mute_on");
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolumeLevel, 1);
            setVolumeLevel(lastVolumeLevel);
            AnalyticsManager.instance.eventCustom("volume_mute_off");
        }
    }

    /**
     * Does nothing, including on isPlaying, until bindViews has bound playButton. The horizontal
     * button is read through getInstance(), so it is the singleton's view.
     */
    void setPlayingState(boolean playing) {
        if (playButton != null) {
            isPlaying = playing;
            if (playing) {
                getInstance().horizontalPlayButton.setImageResource(R.drawable.ic_action_av_pause_light);
                playButton.setImageResource(R.drawable.ic_action_av_pause_light);
            } else {
                getInstance().horizontalPlayButton.setImageResource(R.drawable.ic_action_av_play_light);
                playButton.setImageResource(R.drawable.ic_action_av_play_light);
            }
        }
    }

    /**
     * Rebuilds the adapter and layout manager over the current queue each time it is called.
     * Tapping an item stops playback, records history for items that are not Top100Video, moves
     * the queue index and plays that item. The list scrolls so the current entry sits half the
     * list height from the top.
     */
    public void addToPlaylistQueue() {
        final int currentIndex = PlaylistQueue.getInstance().getIndex();
        playlistAdapter = new PlayerPlaylistAdapter(GuiManager.getInstance().getActivity(), PlaylistQueue.getInstance().getQueue(), currentIndex);
        playlistAdapter.setOnItemClickListener(new PlayerPlaylistAdapter.ItemClickListener() {

            @Override
            public void onItemClick(YouTubeFile video, int position) {
                if (video != null) {
                    stop();
                    if (!(video instanceof Top100Video)) {
                        HistoryFragment.getInstance().addFile(video);
                    }
                    PlaylistQueue.getInstance().setIndex(position);
                    playSelectedFile(video);
                }
            }
        });
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(EnvironmentUtils.getApplicationContext());
        playlistView.setLayoutManager(mLayoutManager);
        playlistView.setItemAnimator(new DefaultItemAnimator());
        if (mediaPlayer.isPlaying()) {
            playlistAdapter.setShowThumbnails(true);
        }
        playlistView.setAdapter(playlistAdapter);
        ((LinearLayoutManager) playlistView.getLayoutManager()).scrollToPositionWithOffset(currentIndex, playlistView.getHeight() / 2);
        SwipeCallback swipeHandler = new SwipeCallback(playlistView.getContext()) {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Removes the entry from the queue, then tells the adapter about the row at the
                // same adapter position.
                PlaylistQueue.getInstance().removeAt(viewHolder.getAdapterPosition());
                ((PlayerPlaylistAdapter) playlistView.getAdapter()).notifyRowRemoved(viewHolder.getAdapterPosition());
            }
        };
        // The previous ItemTouchHelper is detached first, so repeated rebuilds do not stack
        // several swipe handlers on the same list.
        if (playlistTouchHelper != null) {
            playlistTouchHelper.attachToRecyclerView(null);
        }
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(playlistView);
        playlistTouchHelper = itemTouchHelper;
    }

    private ItemTouchHelper playlistTouchHelper;

    /**
     * Does nothing until addToPlaylistQueue has created an adapter. Otherwise it also moves the
     * highlight to the queue's current index.
     */
    void refreshPlaylistAdapter(boolean showImage) {
        if (playlistAdapter != null) {
            playlistAdapter.setShowThumbnails(showImage);
            playlistAdapter.setSelectedPosition(PlaylistQueue.getInstance().getIndex());
            playlistAdapter.refreshCacheStatus();
        }
    }

    public void refreshPlaylist() {
        if (playlistAdapter != null) {
            playlistAdapter.refreshCacheStatus();
        }
    }

    /**
     * Before showing lyrics, an expanded video is collapsed with animation. Showing also fades the
     * title in and can trigger an interstitial.
     */
    private void toggleLyrics() {
        if (lyricsVisible) {
            hideLyrics();
        } else {
            if (videoExpanded) {
                toggleExpanded(true);
            }
            showLyrics();
            showTitle(DONT_REFRESH_PLAYLIST);
            InterstitialAds.showAdForKey("1");
            AnalyticsManager.instance.eventCustom("lyrics");
        }

    }

    /**
     * The equalizer is created on first use. If creation fails, the panel still opens, but its
     * bars have no listeners. Opening it collapses an expanded video, and showEqualizer closes
     * lyrics, so at most one panel is open.
     */
    void toggleEqualizer() {
        if (equalizer == null) {
            initEqualizer();
        }
        if (equalizerVisible) {
            hideEqualizer();
        } else {
            if (videoExpanded) {
                toggleExpanded(true);
            }
            showEqualizer();
            AnalyticsManager.instance.eventCustom("equalizer");
        }
    }

    /**
     * A file whose heart request already came back shows "0 added" and is not fetched again.
     * Otherwise, unless HEART_DONT_SHOW_AGAIN is set, a dialog asks first. The neutral button also
     * saves that preference, the positive button only adds, and the negative button only closes.
     * Hyphens are stripped for the message, so "Artist - Song" reads "Artist  Song".
     */
    void onHeartClicked() {
        if (PlaylistQueue.getInstance().getCurrentFile() == null) {
            return;
        }
        if (likedSongId.equals(PlaylistQueue.getInstance().getCurrentFile().getId())) {
            showHeartCount(0);
            return;
        } else {

            final String title = PlaylistQueue.getInstance().getCurrentFile().getTitle();
            AnalyticsManager.instance.eventCustomWithAttribute("heart_button", "heart_liked_song", title);
            if (PreferenceStore.getInstance().getBooleanWithDefault("HEART_DONT_SHOW_AGAIN", false)) {
                addHeartSong();
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GuiManager.getInstance().getActivity());
                String message = !TextUtils.isEmpty(title) ? title.replace("-", "") : title;
                dialogBuilder.setIcon(R.drawable.ic_launcher);
                dialogBuilder.setTitle("");
                dialogBuilder.setMessage(String.format(dialogBuilder.getContext().getString(R.string.heart_dialog_title), message));
                dialogBuilder.setNeutralButton(R.string.heart_yes_dont_show_again_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceStore.getInstance().putBoolean2("HEART_DONT_SHOW_AGAIN", true);
                        addHeartSong();
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setNegativeButton(R.string.heart_no_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setPositiveButton(R.string.heart_yes_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addHeartSong();
                        dialog.dismiss();
                    }
                });
                dialogBuilder.show();
            }
        }
    }

    /**
     * The heart grows to 1.6× and fades to 0.4 in 200 ms, returns in 600 ms, then calls this
     * method again. The pulse repeats until stopHeartAnimation clears it when a heart reply
     * arrives. The clearAnimation at the top keeps a restart from stacking on a running pulse.
     */
    private void pulseHeart() {
        heartButton.clearAnimation();
        AnimationSet combo = new AnimationSet(true);
        Animation heart = new ScaleAnimation(1f, 1.6f, 1f, 1.6f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Animation alpha = new AlphaAnimation(1f, 0.4f);
        combo.addAnimation(heart);
        combo.addAnimation(alpha);
        combo.setDuration(200);
        combo.setInterpolator(new AccelerateInterpolator());
        combo.setFillAfter(true);
        combo.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AnimationSet combo = new AnimationSet(true);
                Animation heart = new ScaleAnimation(1.6f, 1f, 1.6f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                Animation alpha = new AlphaAnimation(0.4f, 1f);
                combo.addAnimation(heart);
                combo.addAnimation(alpha);
                combo.setDuration(600);
                combo.setInterpolator(new DecelerateInterpolator());
                combo.setFillAfter(false);
                combo.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        pulseHeart();
                    }

                });
                heartButton.startAnimation(combo);
            }
        });
        heartButton.startAnimation(combo);
    }

    private void stopHeartAnimation() {
        if (heartButton != null && heartButton.getAnimation() != null) {
            heartButton.getAnimation().reset();
            heartButton.clearAnimation();
        }
    }

    void sharePlayer() {
        AppUtils.shareSongChooser(GuiManager.getInstance().getActivity(), PlaylistQueue.getInstance().getCurrentFile());
        AnalyticsManager.instance.eventCustom("share_in_player");
        showTitle(DONT_REFRESH_PLAYLIST);
    }

    /**
     * likedSongId is cleared so that only a matching reply sets it again. The heart pulses until
     * the reply from createHeartHandler arrives.
     */
    void addHeartSong() {
        likedSongId = "";
        pulseHeart();
        SearchManager2.getInstance().fetchRelatedVideos(createHeartHandler(), PlaylistQueue.getInstance().getCurrentFile());
    }

    /**
     * Any reply stops the pulse, even one for another file. A reply whose id matches records the
     * liked id, inserts the related videos after the current entry when the queue is not empty,
     * and shows how many were inserted (0 if none). This path uses playlistAdapter, so
     * addToPlaylistQueue must have run.
     */
    private Handler createHeartHandler() {
        heartHandler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                stopHeartAnimation();
                String requestedId = message.getData().getString(WebSearchLoader.VIDEO_ID_EXTRA);
                String currentId = PlaylistQueue.getInstance().getCurrentFile().getId();
                if (!AndroidUtils.isNullOrEmpty(requestedId) && !AndroidUtils.isNullOrEmpty(currentId) && requestedId.equals(currentId)) {
                    likedSongId = currentId;
                    int addCount = 0;
                    if (message != null) {
                        ArrayList<YouTubeFile> insertList = message.getData().getParcelableArrayList(WebSearchLoader.VIDEO_ARRAY_EXTRA);
                        if (PlaylistQueue.getInstance().getQueue().size() != 0 && insertList != null && insertList.size() > 0) {
                            addCount = PlaylistQueue.getInstance().insertAfterCurrent(insertList);
                            playlistAdapter.refreshCacheStatus();
                        }
                    }
                    showHeartCount(addCount);
                    super.handleMessage(message);
                }
            }
        };
        return heartHandler;
    }

    /**
     * Formats finish_loading_heart_msg with the count. With updateTitle true, the song title comes
     * back after the fade.
     */
    void showHeartCount(int addCount) {
        String message = String.format(GuiManager.getInstance().getActivity().getString(R.string.finish_loading_heart_msg), addCount);
        titleText.setText(message);
        showTitle(true);
    }

    void showTitleMessage(String message) {
        titleText.setText(message);
        showTitle(true);
    }

    /**
     * When the timer is inactive, the callback is registered before AppDialogs shows the timer
     * dialog, so it receives the timer's start. When active, the timer is cancelled, its views are
     * hidden, a message is shown and an interstitial may follow.
     */
    void toggleSleepTimer() {
        if (!SleepTimer.getInstance().isActive()) {
            showSleepTimerDialog();
            AppDialogs.showSleepTimerDialog(GuiManager.getInstance().getActivity());
            AnalyticsManager.instance.eventCustom("sleep_timer_on");
        } else {
            SleepTimer.getInstance().cancel();
            hideSleepTimerOn();
            showTitleMessage(GuiManager.getInstance().getActivity().getString(R.string.player_sleep_timer_off));
            AnalyticsManager.instance.eventCustom("sleep_timer_off");
            InterstitialAds.showAdForKey("2");
        }
    }

    private void showSleepTimerOn() {
        sleepTimerText.setText("");
        sleepTimerButton.setVisibility(View.INVISIBLE);
        sleepTimerOnButton.setVisibility(View.VISIBLE);
        sleepTimerText.setVisibility(View.VISIBLE);
    }

    void hideSleepTimerOn() {
        sleepTimerButton.setVisibility(View.VISIBLE);
        sleepTimerOnButton.setVisibility(View.INVISIBLE);
        sleepTimerText.setVisibility(View.INVISIBLE);
    }

    /**
     * Registers the callback only when SleepTimer has none, so the first instance to register
     * keeps updating its own views. onTick writes the remaining value as plain text. onFinished
     * shows a toast and puts the timer button back.
     */
    void showSleepTimerDialog() {
        if (SleepTimer.getInstance().getCallback() == null) {
            SleepTimer.SleepTimerCallback callback = new SleepTimer.SleepTimerCallback() {

                @Override
                public void onStarted(String time) {
                    showSleepTimerOn();
                    showTitleMessage(String.format(GuiManager.getInstance().getActivity().getString(R.string.player_sleep_timer_on), time));
                }

                @Override
                public void onTick(int remaining) {
                    sleepTimerText.setText(String.valueOf(remaining));
                }

                @Override
                public void onFinished() {
                    AnalyticsManager.instance.eventCustom("sleep_timer_finished");
                    Toast.makeText(GuiManager.getInstance().getActivity(), GuiManager.getInstance().getActivity().getString(R.string.player_sleep_timer_finished), Toast.LENGTH_SHORT).show();
                    sleepTimerText.clearAnimation();
                    hideSleepTimerOn();
                    InterstitialAds.showAdForKey("2");
                }
            };
            SleepTimer.getInstance().setCallback(callback);
        }
    }

    /**
     * The flag is cleared right away, while the view reaches GONE only when the slide-up ends,
     * with its bottom pulled up to the playlist's top. bindViews calls this on every bind.
     */
    private void hideLyrics() {
        lyricsButton.setImageResource(R.drawable.ic_action_lyrics_off);
        Animation animationHide = AnimationUtils.loadAnimation(GuiManager.getInstance().getActivity(), R.anim.slide_up_with_filler);
        animationHide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lyricsLayout.setBottom(playlistView.getTop());
                lyricsLayout.setVisibility(View.GONE);
            }
        });
        lyricsLayout.startAnimation(animationHide);
        lyricsVisible = false;
    }

    /**
     * Does nothing without a current file. After the slide-down, the panel's top and bottom are
     * matched to playlistView's, and lyrics for the current file are loaded.
     */
    private void showLyrics() {
        if (PlaylistQueue.getInstance().getCurrentFile() != null) {
            if (equalizerVisible) {
                hideEqualizer();
            }
            lyricsButton.setImageResource(R.drawable.ic_action_lyrics_on);
            lyricsLayout.setVisibility(View.VISIBLE);
            Animation animationShow = AnimationUtils.loadAnimation(lyricsLayout.getContext(), R.anim.slide_down_with_filler);
            animationShow.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    lyricsLayout.setBottom(playlistView.getBottom());
                    lyricsLayout.setTop(playlistView.getTop());
                }
            });
            lyricsLayout.startAnimation(animationShow);
            updateLyricsFile();
            lyricsVisible = true;
        }
    }

    /**
     * Puts the volume text and bar back to their normal white drawables. The view is set GONE
     * immediately, right after its slide-up is started, and the flag is cleared.
     */
    private void hideEqualizer() {
        volumeText.setTextColor(ContextCompat.getColor(volumeSeekBar.getContext(), R.color.white));
        volumeSeekBar.setProgressDrawable(volumeSeekBar.getContext().getResources().getDrawable(R.drawable.volume_progressbar));
        volumeSeekBar.setThumb(volumeSeekBar.getContext().getResources().getDrawable(R.drawable.volume_seek_control));
        Animation animationHide = AnimationUtils.loadAnimation(GuiManager.getInstance().getActivity(), R.anim.slide_up_with_filler);
        animationHide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                equalizerLayout.setBottom(playlistView.getTop());
                equalizerLayout.setVisibility(View.GONE);
            }
        });
        equalizerLayout.startAnimation(animationHide);
        equalizerLayout.setVisibility(View.GONE);
        equalizerVisible = false;
    }

    /**
     * Does nothing without a current file. It closes lyrics, switches the volume text and bar to
     * the highlighted drawables while the panel is open, and slides the panel down.
     */
    private void showEqualizer() {
        if (PlaylistQueue.getInstance().getCurrentFile() != null) {
            if (lyricsVisible) {
                hideLyrics();
            }
            volumeText.setTextColor(ContextCompat.getColor(volumeSeekBar.getContext(), R.color.equalizer_blue));
            volumeSeekBar.setProgressDrawable(volumeSeekBar.getResources().getDrawable(R.drawable.volume_progressbar_click));
            volumeSeekBar.setThumb(volumeSeekBar.getContext().getResources().getDrawable(R.drawable.volume_seek_control_click));
            equalizerLayout.setVisibility(View.VISIBLE);
            Animation animationShow = AnimationUtils.loadAnimation(lyricsLayout.getContext(), R.anim.slide_down_with_filler);
            animationShow.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });
            equalizerLayout.startAnimation(animationShow);
            equalizerVisible = true;
        }
    }

    /**
     * The ringtone button is visible only while a network is available.
     */
    private void updateHeadsetVisibility() {
        if (AndroidUtils.isNetworkAvailable(GuiManager.getInstance().getActivity())) {
            ringtoneButton.setVisibility(View.VISIBLE);
        } else {
            ringtoneButton.setVisibility(View.GONE);
        }
    }

    /**
     * The analytics event is sent even when there is no current file to add.
     */
    void addToPlaylist() {
        if (PlaylistQueue.getInstance().getCurrentFile() != null) {
            GuiManager.getInstance().openAddToPlaylistNowPlaying(PlaylistQueue.getInstance().getCurrentFile(), getRepeatFlag());
        }
        AnalyticsManager.instance.eventCustom("add_to_playlist_in_player");
    }

    /**
     * Does nothing without a current file. When shuffle is turned off, syncIndexWithCurrent runs
     * before the flag is cleared and the list rebuilt.
     */
    private void toggleShuffle() {
        if (PlaylistQueue.getInstance().getCurrentFile() != null) {
            if (PlaylistQueue.getInstance().isShuffled()) {
                PlaylistQueue.getInstance().syncIndexWithCurrent();
                disableShuffle(REFRESH_PLAYLIST);
            } else {
                enableShuffle(SHUFFLE_MODE_NORMAL, REFRESH_PLAYLIST, false);
            }
        }
    }

    /**
     * Always rebuilds the list through addToPlaylistQueue, so the new order and index show at
     * once.
     */
    public void disableShuffle(boolean refreshPlaylist) {
        if (shuffleButton != null) {
            shuffleButton.setImageResource(R.drawable.ic_action_shuffle_off);
        }
        PlaylistQueue.getInstance().setShuffled(false);

        addToPlaylistQueue();
    }

    /**
     * shuffleButton is used without a null check, so bindViews must have run.
     */
    public void enableShuffle(int mode, boolean refreshPlaylist, boolean callAnalytics) {
        if (mode == SHUFFLE_MODE_NORMAL) {
            PlaylistQueue.getInstance().shuffleKeepCurrent();
        } else {
            PlaylistQueue.getInstance().shuffle();
        }
        shuffleButton.setImageResource(R.drawable.ic_action_shuffle_on);
        PlaylistQueue.getInstance().setShuffled(true);
        addToPlaylistQueue();
        if (callAnalytics) {
            AnalyticsManager.instance.eventShuffle();
        }
    }

    private void updateShuffleIcon() {
        if (PlaylistQueue.getInstance().isShuffled()) {
            shuffleButton.setImageResource(R.drawable.ic_action_shuffle_on);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_action_shuffle_off);
        }
    }

    private void updateRepeatIcon() {
        RepeatMode mode = PlaylistQueue.getInstance().getRepeatMode();
        if (mode == RepeatMode.REPEAT_ALL) {
            repeatButton.setImageResource(R.drawable.ic_action_repeat_all);
        } else if (mode == RepeatMode.REPEAT_ONE) {
            repeatButton.setImageResource(R.drawable.ic_action_repeat_once);
        } else if (mode == RepeatMode.REPEAT_OFF) {
            repeatButton.setImageResource(R.drawable.ic_action_repeat_off);
        }
    }

    /**
     * Each tap moves the mode one step, REPEAT_OFF → REPEAT_ALL → REPEAT_ONE → REPEAT_OFF, and
     * sets the matching icon.
     */
    private void cycleRepeatMode() {
        if (PlaylistQueue.getInstance().getRepeatMode() == RepeatMode.REPEAT_OFF) {
            repeatButton.setImageResource(R.drawable.ic_action_repeat_all);
            PlaylistQueue.getInstance().setRepeatMode(RepeatMode.REPEAT_ALL);
        } else if (PlaylistQueue.getInstance().getRepeatMode() == RepeatMode.REPEAT_ALL) {
            repeatButton.setImageResource(R.drawable.ic_action_repeat_once);
            PlaylistQueue.getInstance().setRepeatMode(RepeatMode.REPEAT_ONE);
        } else if (PlaylistQueue.getInstance().getRepeatMode() == RepeatMode.REPEAT_ONE) {
            repeatButton.setImageResource(R.drawable.ic_action_repeat_off);
            PlaylistQueue.getInstance().setRepeatMode(RepeatMode.REPEAT_OFF);
        }
    }

    private void updateLyricsFile() {
        lyricsLoader.loadLyrics(PlaylistQueue.getInstance().getCurrentFile());
    }

    /**
     * Entering landscape first undoes full width and expanded mode instantly, so portrait comes
     * back at the 200 dp base height. Both branches then refit the video and update the zoom icon.
     */
    void onOrientationChanged(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AnalyticsManager.instance.eventCustom("player_orientation_changed_to_landscape");
            if (videoFullWidth) {
                toggleFullWidth(false);
            }
            if (videoExpanded) {
                toggleExpanded(false);
            }
            ViewAnimations.animateHeight(videoFrameLayout, landscapeHeight(), 0, null);
            showLandscapeLayout();
        } else {
            AnalyticsManager.instance.eventCustom("player_orientation_changed_to_portrait");
            ViewAnimations.animateHeight(videoFrameLayout, AndroidUtils.dpToPx(videoFrameLayout.getContext(), PLAYER_PORTRAIT_HEIGHT), 0, null);
            showPortraitLayout();
        }
        resizeVideo(mediaPlayer);
        updateZoomButton();
    }

    /**
     * Screen height minus the ad frame's height while that frame is visible. For example, a 1080
     * px tall screen with a visible 150 px ad frame gives 930.
     */
    int landscapeHeight() {
        final DisplayMetrics metrics = new DisplayMetrics();
        GuiManager.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int screenHeight = metrics.heightPixels;
        int visibility = AdsManager.getInstance().getAdFrame().getVisibility();
        return screenHeight - (visibility == View.VISIBLE ? AdsManager.getInstance().getAdFrame().getHeight() : 0);
    }

    public void refreshLandscapeLayout() {
        if (!ServerManager.isPlayStoreMode()) {
            ViewAnimations.animateHeight(videoFrameLayout, landscapeHeight(), 0, null);
        }
    }

    /**
     * Replaces the frame's layout params with match-parent width and 200 dp height, and swaps the
     * landscape overlay for the portrait controls and list.
     */
    void showPortraitLayout() {
        videoFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), PLAYER_PORTRAIT_HEIGHT)));
        landscapeMainLayout.clearAnimation();
        landscapeMainLayout.setVisibility(View.GONE);

        songSeekControls.setVisibility(View.VISIBLE);
        extraControlsLayout.setVisibility(View.VISIBLE);
        playControlsLayout.setVisibility(View.VISIBLE);

        playlistView.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the video fill its parent, hides the portrait controls and list, fades the overlay in
     * and out, and closes both panels. Any exception is logged and the layout is left as far as it
     * got.
     */
    void showLandscapeLayout() {
        try {
            videoFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            songSeekControls.setVisibility(View.GONE);
            extraControlsLayout.setVisibility(View.GONE);
            playControlsLayout.setVisibility(View.GONE);

            playlistView.setVisibility(View.GONE);
            landscapeMainLayout.setVisibility(View.VISIBLE);
            showControls();
            hideLyrics();
            hideEqualizer();
        } catch (Exception e2) {
            ErrorLogger.logException(e2);
        }
    }

    public void setLikedSongId(String likedSongId) {
        this.likedSongId = likedSongId;
    }

    public int getSecondaryProgress() {
        return secondaryProgress;
    }

    public void setSecondaryProgress(long progress) {
        // Scales a byte-style progress into media time. For example, progress 2,000,000 of
        // totalLength 8,000,000 with maxLength 240,000 gives 60,000. The multiplication is done in
        // long. totalLength must be nonzero before the first call, or the division throws
        // ArithmeticException.
        secondaryProgress = (int) (progress * maxLength / totalLength);
    }

    public void setTotalLength(int length) {
        this.totalLength = length;
    }

    void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public boolean isTop100Video() {
        return PlaylistQueue.getInstance().getCurrentFile() instanceof Top100Video;
    }


    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Returns this class's flag, not mediaPlayer.isPlaying(). The two can differ around
     * onPrepared's deferred start.
     */
    public boolean isPlayingFlag() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public boolean isTitleVisible() {
        return titleText.getVisibility() == View.VISIBLE;
    }

    public boolean getRepeatFlag() {
        return repeatFlag;
    }

    public void setRepeatFlag(boolean repeatFlag) {
        this.repeatFlag = repeatFlag;
    }

    /**
     * A one-entry queue, or a queue with no next entry, stops playback and may show an ad. With
     * auto play off, only the progress loop and play icon are reset. Otherwise the next entry
     * plays, subject to playNext's visibility check.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (PlaylistQueue.getInstance().getQueue().size() == 1) {
            stopAndShowAd();
        } else if (!PlaylistQueue.getInstance().hasNext()) {
            refreshPlaylistAdapter(REFRESH_PLAYLIST);
            stopAndShowAd();
        } else if (!autoPlay) {
            setProgressUpdates(false);
            setPlayingState(false);
            isPlaying = false;
            return;
        } else {
            playNext();
        }
    }

    /**
     * The follow-up interstitial runs only when showFirstAvailable returns true. Its order list
     * comes from the INNER_INTERSTITIALS_ADS_ORDER preference, decoded by
     * AndroidUtils.decodeBase64List, and it starts at index 0.
     */
    private void stopAndShowAd() {
        stop();
        if (InterstitialAds.showFirstAvailable(GuiManager.getInstance().getActivity())) {
            String order = PreferenceStore.getInstance().getString("INNER_INTERSTITIALS_ADS_ORDER");
            InterstitialAds.showInterstitialAt(GuiManager.getInstance().getActivity(), AndroidUtils.decodeBase64List(order), 0, true, false);
        }
    }

    @Override
    public void onGestureStart() {

    }

    @Override
    public void onGestureMove(MotionEvent e2, float distanceY, boolean volumeAction) {
        // The first move of a volume swipe captures the system volume as the base. getSystemVolume
        // also clears the mute flag.
        if (volumeAction) {
            AnalyticsManager.instance.eventCustom("volume_swipe_on_video");
            lastVolumeSwipeLevel = getSystemVolume();
        }
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // One volume step spans the frame width divided by the maximum volume. With a 1080 px
        // frame and 15 steps, that is 72 px. A distanceY of 150 gives ceil(2.08) = 3 steps above
        // the base. The raw sum goes to the stream, while setVolumeLevel clamps only what is
        // displayed.
        int heightPart = videoFrameLayout.getWidth() / maxVolume;
        int distance = (int) Math.ceil(distanceY / heightPart);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, distance + lastVolumeSwipeLevel, 1);
        setVolumeLevel(distance + lastVolumeSwipeLevel);
    }

    @Override
    public void onGestureFling(MotionEvent e2, float velocityY, boolean flag) {
        if (flag) {
            verticalScrollAcquired = false;
        }
        int orientation = GuiManager.getInstance().getActivity().getResources().getConfiguration().orientation;
        if (verticalScrollAcquired || orientation != Configuration.ORIENTATION_PORTRAIT || Math.abs(velocityY) <= ViewConfiguration.get(videoFrameLayout.getContext()).getScaledMinimumFlingVelocity()) {
            return;
        }
        verticalScrollAcquired = true;
        if (velocityY > 0) {
            if (!videoExpanded) {
                toggleExpanded(true);
            } else if (videoExpanded && !isZoomed && !ServerManager.isPlayStoreMode()) {
                toggleZoom(true, DONT_REFRESH_PLAYLIST);
            }
        } else {
            if (videoExpanded && isZoomed) {
                toggleZoom(true, DONT_REFRESH_PLAYLIST);
            } else if (videoExpanded) {
                toggleExpanded(true);
            } else if (!videoFullWidth && !ServerManager.isPlayStoreMode()) {
                toggleFullWidth(true);
            }
        }
    }

    @Override
    public void onGestureScroll(MotionEvent e2, float velocityY, boolean flag) {
        if (flag) {
            verticalScrollAcquired = false;
        }
        int orientation = GuiManager.getInstance().getActivity().getResources().getConfiguration().orientation;
        if (verticalScrollAcquired || orientation != Configuration.ORIENTATION_PORTRAIT || Math.abs(velocityY) <= ViewConfiguration.get(videoFrameLayout.getContext()).getScaledMinimumFlingVelocity()) {
            return;
        }
        verticalScrollAcquired = true;
        if (velocityY > 0) {
            if (videoFullWidth) {
                toggleFullWidth(true);
            } else if (!videoExpanded) {
                toggleExpanded(true);
            } else if (videoExpanded && !isZoomed && !ServerManager.isPlayStoreMode()) {
                toggleZoom(true, DONT_REFRESH_PLAYLIST);
            }
        } else {
            if (videoExpanded && isZoomed) {
                toggleZoom(true, DONT_REFRESH_PLAYLIST);
            } else if (videoExpanded) {
                resizeVideo(mediaPlayer);
                toggleExpanded(true);
            } else if (!videoFullWidth && !ServerManager.isPlayStoreMode()) {
                toggleFullWidth(true);
            }
        }
    }

    @Override
    public void onGestureEnd() {

    }

    @Override
    public void onGestureCancel() {

    }

    @Override
    public void onGestureReset() {

    }

    /**
     * Updates only the bar and label, never the stream volume. The level is clamped to 0..max and
     * shown as a whole percentage. Level 7 of 15 shows 46 (46.67 truncated), -2 shows 0 and 20
     * shows 100.
     */
    public void setVolumeLevel(float level) {
        AudioManager audioManager = AppUtils.getAudioManager(volumeLayout.getContext());
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (level < 0) {
            level = 0;
        }
        if (level > maxVolume) {
            level = maxVolume;
        }
        volumeSeekBar.setProgress((int) level);
        volumeText.setText(String.format(volumeText.getContext().getString(R.string.player_volume_text), (int) (level / maxVolume * 100.0f)));
    }

    /**
     * A nonzero system volume while muted means the volume was changed elsewhere, so the mute flag
     * is dropped and a later unmute does not restore an old level.
     */
    public void syncVolume() {
        AudioManager audioManager = AppUtils.getAudioManager(GuiManager.getInstance().getActivity());
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (audioMuted && volume != 0) {
            audioMuted = false;
        }
        getInstance().setVolumeLevel(volume);
    }

    public SeekBar getVolumeSeekBar() {
        return volumeSeekBar;
    }

    /**
     * Reading the volume also clears the mute flag, so a swipe that starts while muted cancels the
     * mute.
     */
    public int getSystemVolume() {
        AudioManager audioManager = AppUtils.getAudioManager(GuiManager.getInstance().getActivity());
        if (audioMuted) {
            audioMuted = false;
        }
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void resetVolumeUi() {
        showTitle(DONT_REFRESH_PLAYLIST);
        syncVolume();
    }

    /**
     * Stops the static player if it is running, without releasing it, so a later bind can reuse
     * it. Also releases the equalizer. Errors are logged.
     */
    public void release() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            }
            if (equalizer != null) {
                equalizer.release();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * isReady, isBusy and isActive return constants here, and setHdQuality, setStatusMessage and
     * setCorner do nothing in this class. getInstance can return PlayerManagerWebView instead.
     */
    boolean isReady() {
        return true;
    }

    void setHdQuality(boolean b) {
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public void setStatusMessage(final String message, int colorId) {

    }

    public void setCorner(boolean b, CornerPosition bottomRight) {

    }
}
