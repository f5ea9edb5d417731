/*
 * Plays videos in a web view inside a floating system overlay window, which switches between a
 * full player and a small draggable mini player. setupPlayerViews inflates the layout, adds it to
 * the window manager, wires the buttons and registers the screen, home-key and settings listeners.
 * It has to run before the other methods, which all use the views it assigns. The shared isDocked
 * flag is true while the full player is shown and false after setCorner moves the web view into
 * the background layout, and touch routing, key dispatch, isReady, isBusy and isActive all branch
 * on it. Playback commands go to the web view and the shared playlist queue, and the web view's
 * playing and ended callbacks drive progress updates, notifications and auto-advance.
 */
package com.dalrelix.colorseverywhere.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.adapter.PlayerPlaylistAdapter;
import com.dalrelix.colorseverywhere.listener.GestureListener;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;
import com.dalrelix.colorseverywhere.model.PlayerGestureDetector;
import com.dalrelix.colorseverywhere.model.PlayerSeekBarListener;
import com.dalrelix.colorseverywhere.model.SleepTimer;
import com.dalrelix.colorseverywhere.model.Top100Video;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager2;
import com.dalrelix.colorseverywhere.services.BackgroundLockScreenReceiver;
import com.dalrelix.colorseverywhere.services.HomeKeyEventReceiver;
import com.dalrelix.colorseverywhere.services.VolumeObserver;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.AppUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.TimeUtils;
import com.dalrelix.colorseverywhere.view.AddToPlaylistDialog;
import com.dalrelix.colorseverywhere.view.ConstraintLayoutKeyDispatchWrapper;
import com.dalrelix.colorseverywhere.view.PlayerWebView;
import com.millennialmedia.internal.utils.EnvironmentUtils;

/**
 * One object receives clicks, gestures, screen and home-key broadcasts, key dispatch from the
 * overlay root and state changes from the web view, so every callback works on the same view
 * fields and flags.
 */
@SuppressLint("NewApi")
public class PlayerManagerWebView extends PlayerManager implements MediaPlayer.OnCompletionListener,
        View.OnClickListener, GestureListener, BackgroundLockScreenReceiver.ScreenStateListener,
        HomeKeyEventReceiver.HomeKeyListener, ConstraintLayoutKeyDispatchWrapper.KeyDispatchListener,
        PlayerWebView.PlayerStateListener {

    private static final String TAG = "PlayerManagerWebView";

    /**
     * Created lazily by getInstance2 and then reused, so every caller shares the same overlay
     * window and playback state.
     */
    private static PlayerManagerWebView instance2 = null;
    
    /**
     * Builds the instance on the first call only; later calls return that same object.
     */
    public static PlayerManagerWebView getInstance2() {
        if (instance2 == null)
            instance2 = new PlayerManagerWebView();
        return instance2;
    }

    /*******************
     * Views (YouTube) *
     *******************/
    private WindowManager windowManager;
    
    /**
     * Root view of the overlay window; its key-dispatch listener is this object while the full
     * player is shown and null while minimized.
     */
    private ConstraintLayoutKeyDispatchWrapper playerLayout;
    /**
     * Replaced by a new object on each createWindowParams call; the drag listener and
     * positionMiniPlayer change its x and y and then push it to the window manager with
     * updateViewLayout.
     */
    WindowManager.LayoutParams layoutParams;
    /**
     * Holds the web view while the player is minimized; it is hidden again when the full player is
     * restored.
     */
    private FrameLayout backgroundLayout;
    /**
     * Moved between webViewContainer (full player) and backgroundLayout (mini player); it has only
     * one parent at a time.
     */
    private PlayerWebView webView;
    
    private LinearLayout playerMainLayout;
    private FrameLayout topHeaderLayout;
    private FrameLayout webViewContainer;
    private ImageView closeButton;
    private ImageButton openAppButton;
    
    /**
     * When true, setStatusMessage shows the player but does not load into the webview.
     */
    boolean suppressLoad = false;
    /**
     * Starts true because setupPlayerViews opens the full player; setCorner sets it false and
     * showFullPlayer sets it back to true.
     */
    boolean isDocked = true;
    /**
     * Cleared on screen-off so that the next pause does not restart the notification service;
     * togglePlayPause sets it back to true at the end of every call.
     */
    private boolean autoResume = true;
    
    /**
     * Kept only so onHomeKeyPressed can dismiss the dialog.
     */
    private AlertDialog sleepTimerDialog = null;
    private AlertDialog heartDialog = null;
    
    private AddToPlaylistDialog shareMenu = null;
    
    /**
     * Scaled touch slop in pixels, read in setupTouchHandling and used by the mini player's tap
     * check.
     */
    private int touchSlop;
    /**
     * Set by longPressRunnable once the long-press timeout passes after a down event; cleared on
     * the next down.
     */
    private boolean longPressFired = false;
    /**
     * Set once the long press has toggled playback, so a single hold toggles only once and the
     * release is not treated as a tap.
     */
    private boolean longPressActive = false;
    /**
     * Set once the finger moves past the slop on either axis and kept for the rest of the gesture;
     * it blocks both the long press and the tap.
     */
    private boolean touchLeftSlop = false;
    /**
     * Bound to the looper of the thread that creates the instance; it runs longPressRunnable after
     * the timeout.
     */
    final Handler handler = new Handler();
    
    /**
     * Only raises a flag. The play/pause toggle happens on the next move event that sees the flag,
     * so a hold with no movement after the timeout never toggles.
     */
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressFired = true;
        }
    };

    /**
     * Returns without doing anything when no activity is available. Otherwise the views are looked
     * up before applyResolutionSetting, which needs the web view, and before the click and touch
     * listeners are attached.
     */
    public void setupPlayerViews() {
        MainActivity activity = GuiManager.getInstance().getActivity();
        if (activity == null)
            return;
        attachPlayerLayout(activity);
        backgroundLayout = playerLayout.findViewById(R.id.background_video_webview_player_layout);
        playerMainLayout = playerLayout.findViewById(R.id.player_main_layout);
        
        webView = playerMainLayout.findViewById(R.id.background_video_webview_player);
        webView.getSettings();
        // Fully transparent background, so the area behind the web view shows through.
        webView.setBackgroundColor(0x00000000);
        
        webViewContainer = playerMainLayout.findViewById(R.id.player_webview_player_layout);
        topHeaderLayout = playerMainLayout.findViewById(R.id.player_top_header_layout);
        closeButton = playerMainLayout.findViewById(R.id.player_top_header_close_button);
        openAppButton = playerMainLayout.findViewById(R.id.player_top_header_open_app_button);
        
        // Attaches this object to the web view as its listener, which makes onStateChanged
        // reachable.
        applyResolutionSetting();
        backgroundLayout.setVisibility(View.GONE);
        webViewContainer.setVisibility(View.VISIBLE);
        topHeaderLayout.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(this);
        openAppButton.setOnClickListener(this);
        
        // All three listeners are registered on each call, so calling setup again registers them
        // again.
        registerScreenReceiver(activity);
        registerHomeKeyReceiver(activity);
        registerSettingsObserver(activity);
        
        // Called before the next lines touch videoTextureView, zoomButton and lyricsButton, which
        // this player hides.
        bindViews(playerLayout);
        videoTextureView.setVisibility(View.GONE);
        zoomButton.setVisibility(View.GONE);
        lyricsButton.setVisibility(View.GONE);
        
        setupTouchHandling();
    }

    /**
     * Inflates with no parent because the layout becomes the root of its own window. It starts
     * with full-screen window parameters and adds the view to the window manager.
     */
    private void attachPlayerLayout(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        playerLayout = (ConstraintLayoutKeyDispatchWrapper) inflater.inflate(R.layout.background_player_layout, null, false);
        playerLayout.setOnDispatchKeyEventListener(this);
        
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        createWindowParams(true);
        // Adding a window of an overlay or phone type needs the draw-over-other-apps permission,
        // and without it the window manager throws here.
        windowManager.addView(playerLayout, layoutParams);
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void bindViews(View view) {
        super.bindViews(view);
    }
    
    /**
     * Observes all of Settings.System with descendants included, so a change to any system
     * setting, such as the volume, notifies the observer on the main-thread handler.
     */
    private void registerSettingsObserver(MainActivity activity) {
        ContentObserver observer = new VolumeObserver(activity, new Handler());
        EnvironmentUtils.getApplicationContext().getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true, observer);
    }

    /**
     * Touches on the web view go to the gesture detector while the full player is shown and to
     * dragTouchListener while it is minimized.
     */
    private void setupTouchHandling() {
        gestureDetectorVideo = new GestureDetectorCompat(GuiManager.getInstance().getActivity(),
                new PlayerGestureDetector(this, ViewConfiguration.get(webView.getContext())));
        gestureDetectorVideo.setIsLongpressEnabled(true);
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops parent views from taking over the gesture, so drags and flings reach this
                // listener.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (isDocked) {
                    return gestureDetectorVideo.onTouchEvent(event);
                } else
                    return dragTouchListener.onTouch(v, event);
            }
        });
        // Read here because the drag listener's slop check depends on it; it stays zero if this
        // method has not run.
        touchSlop = ViewConfiguration.get(webView.getContext()).getScaledTouchSlop();
    }

    /**
     * Screen off, screen on and user present are all delivered to onScreenStateChanged through the
     * receiver.
     */
    private void registerScreenReceiver(MainActivity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        activity.registerReceiver(new BackgroundLockScreenReceiver(activity, this), filter);
    }

    /**
     * The system sends ACTION_CLOSE_SYSTEM_DIALOGS when Home is pressed, and the receiver forwards
     * it to onHomeKeyPressed.
     */
    private void registerHomeKeyReceiver(MainActivity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        activity.registerReceiver(new HomeKeyEventReceiver(activity, this), filter);
    }

    /**
     * The close button exits the app; the open-app button hides the main layout and minimizes to
     * the bottom-right corner; every other id goes to the base class.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_top_header_close_button:
                GuiManager.getInstance().exitApp();
                break;
            case R.id.player_top_header_open_app_button:
                hidePlayerMainLayout();
                setCorner(false, CornerPosition.BOTTOM_RIGHT);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Hides the layout only while an activity exists.
     */
    private void hidePlayerMainLayout() {
        MainActivity activity = GuiManager.getInstance().getActivity();
        if (activity != null) {
            playerMainLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Runs when the web view exists and either the app is not in background mode or the caller
     * forces it, and passes the current configuration orientation to onOrientationChanged.
     */
    private void applyOrientation(boolean updateLandscape) {
        if (webView != null && (!MainActivity.backgroundMode || updateLandscape)) {
            onOrientationChanged(webView.getResources().getConfiguration().orientation);
        }
    }

    /**
     * Restores the full player only when it is minimized, so a tap on the full player does nothing
     * here.
     */
    private void expandPlayer() {
        if (!isDocked)
            showFullPlayer();
    }
    
    /**
     * Minimizes the docked player when a key event is dispatched.
     * @param event - the dispatched key event
     */
    @Override
    public void onKeyDispatched(KeyEvent event) {
        // A key event while the full player is shown minimizes it. setCorner then clears this
        // listener, so later key events do not minimize again.
        if (isDocked)
            setCorner(MainActivity.backgroundMode, CornerPosition.BOTTOM_RIGHT);
    }
    
    /**
     * True only while minimized.
     */
    @Override
    boolean isReady() {
        return !isDocked;
    }
    
    /**
     * Re-installs the key listener that setCorner cleared, then moves the web view back into the
     * full container. It must be removed from backgroundLayout before being added, because adding
     * a view that already has a parent throws. isDocked is set last, after the window is resized
     * to full screen.
     */
    private void showFullPlayer() {
        playerLayout.setOnDispatchKeyEventListener(this);
        backgroundLayout.setVisibility(View.GONE);
        playerMainLayout.setVisibility(View.VISIBLE);
        
        //Move the webview from the background view back into the full player container
        backgroundLayout.removeView(webView);
        webViewContainer.addView(webView);
        applyLayoutParams(true, null);
        applyOrientation(false);
        isDocked = true;
    }

    /**
     * With landscapeMode set, isDocked turns false only after 250 ms, so touches during that delay
     * still go to the gesture detector. Without it, the flag changes at once.
     */
    @Override
    public void setCorner(boolean landscapeMode, CornerPosition position) {
        if (landscapeMode) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    isDocked = false;
                }
            }, 250);
        } else
            isDocked = false;
        
        // If the web view is already in backgroundLayout, for example on a second minimize,
        // removing it from the container does nothing and addView throws. The exception is logged,
        // and the window is still resized below.
        try {
            playerLayout.setOnDispatchKeyEventListener(null);
            backgroundLayout.setVisibility(View.VISIBLE);
            playerMainLayout.setVisibility(View.GONE);
            //Whenever the minimized layout is shown the webview is added to the background view, it is removed whenever the player is maximized back
            webViewContainer.removeView(webView);
            backgroundLayout.addView(webView);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        applyLayoutParams(false, position);
    }

    /**
     * Each call builds new parameters, so any position the user dragged to is lost;
     * positionMiniPlayer then sets the corner offsets, and one updateViewLayout applies both
     * changes.
     */
    private void applyLayoutParams(boolean fillScreen, CornerPosition position) {
        createWindowParams(fillScreen);
        positionMiniPlayer(fillScreen, position, false);
        windowManager.updateViewLayout(playerLayout, layoutParams);
    }
    
    /**
     * Does nothing before setup or while the full player is shown; it only switches the mini
     * player's background layout.
     */
    public void setBackgroundVisible(boolean visible) {
        if (backgroundLayout == null)
            return;
        if (!isDocked) {
            if (visible)
                backgroundLayout.setVisibility(View.VISIBLE);
            else
                backgroundLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only for the mini player with a position. The params have no gravity, so x and y are
     * offsets from the screen centre. With a 1080 px wide screen and a 400 px mini player, x =
     * (1080 - 400) / 2 = 340, which puts the right edge at the screen edge.
     */
    private void positionMiniPlayer(boolean fillScreen, CornerPosition position, boolean updateWindow) {
        if (!fillScreen && position != null) {
            Resources res = backgroundLayout.getContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();

            layoutParams.x = (dm.widthPixels - Math.round(res
                    .getDimension(R.dimen.player_mini_player_layout_width))) / 2;

            // For a 1920 px screen, a 72 px status bar and a 300 px mini player, y = (1920 - 72 -
            // 300) / 2 = 774, and subtracting a 150 px tab bar and a 150 px ad frame gives 474, so
            // it sits above both. For any other position y keeps its value, which is 0 right after
            // createWindowParams.
            if (position == CornerPosition.BOTTOM_RIGHT) {
                layoutParams.y = ((dm.heightPixels - AppUtils.getStatusBarHeight(res) - Math.round(res
                        .getDimension(R.dimen.player_mini_player_layout_height))) / 2)
                        - GuiManager.getInstance().getTabLayout().getHeight()
                        - AdsManager.getInstance().getAdFrame().getHeight();
            }
            // applyLayoutParams passes false because it updates the window itself; the orientation
            // layouts pass true.
            if (updateWindow)
                windowManager.updateViewLayout(playerLayout, layoutParams);
        }
    }

    // Drags the mini player window; a tap expands it and a long press toggles playback
    View.OnTouchListener dragTouchListener = new View.OnTouchListener() {
        // Window position at the down event; each move is applied as an offset from it.
        private int startLayoutX, startLayoutY;
        // Raw screen coordinates, because the view moves with the window and view-relative
        // coordinates would shift while dragging.
        private int downRawX, downRawY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = (int) event.getRawX();
                    downRawY = (int) event.getRawY();
                    startLayoutX = layoutParams.x;
                    startLayoutY = layoutParams.y;
                    // Starts the long-press timer and resets all three gesture flags for the new
                    // touch.
                    handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                    longPressActive = false;
                    longPressFired = false;
                    touchLeftSlop = false;
                    break;
        
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) event.getRawX() - downRawX;
                    int dy = (int) event.getRawY() - downRawY;
                    // The window follows the finger by its total offset from the down point; a
                    // finger moving from raw x 500 to 560 sets x to startLayoutX + 60.
                    layoutParams.x = startLayoutX + dx;
                    layoutParams.y = startLayoutY + dy;
                    windowManager.updateViewLayout(playerLayout, layoutParams);
        
                    if (!isWithinTapSlop(downRawX, event.getRawX(), downRawY, event.getRawY())) {
                        touchLeftSlop = true;
                    }
        
                    // Fires at most once per gesture, only after the timeout and only if the
                    // finger stayed within the slop; it gives a 30 ms vibration, toggles playback
                    // and cancels the timer.
                    if (longPressFired && !longPressActive && !touchLeftSlop) {
                        Vibrator vibe = (Vibrator) webView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibe != null) vibe.vibrate(30);
        
                        togglePlayPause();
                        handler.removeCallbacks(longPressRunnable);
                        longPressActive = true;
                    }
        
                    break;
        
                case MotionEvent.ACTION_UP:
                    // Cancels a pending long press so it cannot fire after release.
                    handler.removeCallbacks(longPressRunnable);
        
                    // A tap needs no long press, no move past the slop during the gesture and a
                    // release point within the slop; only then is the full player restored.
                    boolean wasTap = !longPressActive && !touchLeftSlop
                            && isWithinTapSlop(downRawX, event.getRawX(), downRawY, event.getRawY());
        
                    if (wasTap) {
                        expandPlayer();
                    }
        
                    break;
            }
        
            // Consumes every event, so the web view itself receives no touches while minimized.
            return true;
        }
        
        // Checks each axis on its own, and a distance equal to the slop still counts as a tap:
        // with a slop of 24, dx 24 is inside and dx 25 is outside.
        private boolean isWithinTapSlop(float downX, float upX, float downY, float upY) {
            float dx = Math.abs(downX - upX);
            float dy = Math.abs(downY - upY);
            return !(dx > touchSlop || dy > touchSlop);
        }
    };

    /**
     * Builds a new parameters object into the layoutParams field. Android 8.0 and later use the
     * application overlay type and older versions use the phone type. Both modes watch outside
     * touches and let touches outside the window pass through. The mini player is also not
     * focusable, so key input goes to the app beneath it. The full player fills the screen and the
     * mini player wraps its content.
     */
    private void createWindowParams(boolean fillScreen) {

        final int WINDOW_TYPE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WINDOW_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            WINDOW_TYPE = WindowManager.LayoutParams.TYPE_PHONE;
        }

        final int WINDOW_FLAGS = fillScreen ? WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL : WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        layoutParams = new WindowManager.LayoutParams(fillScreen ? WindowManager.LayoutParams.MATCH_PARENT
                : WindowManager.LayoutParams.WRAP_CONTENT, fillScreen ? WindowManager.LayoutParams.MATCH_PARENT
                : WindowManager.LayoutParams.WRAP_CONTENT, WINDOW_TYPE, WINDOW_FLAGS, PixelFormat.TRANSLUCENT);
    }

    @Override
    void initProgressTask() {
        // One seek listener serves both the portrait and landscape seek bars and text fields, so
        // both stay in step.
        seekListener = new PlayerSeekBarListener(webView, startTimeText, endTimeText, horizontalStartTimeText, horizontalEndTimeText);
        seekBar.setOnSeekBarChangeListener(seekListener);
        horizontalSeekBar.setOnSeekBarChangeListener(seekListener);

        progressTask = new Runnable() {
            public void run() {
                // Skips the update while the user is dragging a seek bar, when there is no web
                // view, or when the duration is -1.
                if (seekListener.isTracking() || webView == null || webView.getMaxVideoPositionMs() == -1) {
                    ErrorLogger.logMessage("update7ProgressTask did nothing");
                    return;
                }
                
                // Both values are in milliseconds, the same unit onVideoReady uses for the seek
                // bar maximum, so they can be passed straight to setProgress.
                final int duration = webView.getMaxVideoPositionMs();
                final int progress = webView.getCurrentVideoPositionMs();
                startTimeText.setText(TimeUtils.formatDuration(progress));
                endTimeText.setText(TimeUtils.formatDuration(duration));
                horizontalStartTimeText.setText(TimeUtils.formatDuration(progress));
                horizontalEndTimeText.setText(TimeUtils.formatDuration(duration));
                
                seekBar.setProgress(progress);
                horizontalSeekBar.setProgress(progress);
                setProgressUpdates(true);
            }
        };
    }

    /**
     * Scales from the current measured size by 1.5. Integer truncation means zooming in and out
     * may not restore the exact size: 720x405 becomes 1080x607 and then 720x404. An ad is
     * requested only when zooming in with showVideo set.
     */
    @Override
    public void toggleZoom(boolean fullscreen, boolean showVideo) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

        if (isZoomed) {
            params.width = (int) (webView.getWidth() / 1.5);
            params.height = (int) (webView.getHeight() / 1.5);
            AnalyticsManager.instance.eventCustom("video_zoomed_out");
        } else {
            params.width = (int) (webView.getWidth() * 1.5);
            params.height = (int) (webView.getHeight() * 1.5);
            AnalyticsManager.instance.eventCustom("video_zoomed_in");
            if (showVideo)
                InterstitialAds.showAdForKey("3");
        }
        webView.setLayoutParams(params);
        isZoomed = !isZoomed;
    }

    /**
     * Loads the file by id at playlist position 0; any exception is logged, not thrown.
     */
    @Override
    public void playFile(final YouTubeFile file) {
        try {
            setStatusMessage(file.getId(), 0);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
    
    /**
     * The queue is advanced on the calling thread, and the UI work runs on the UI thread. At the
     * end of the queue playback stops and the adapter is refreshed.
     */
    @Override
    public void playNextFromSearch() {
        final YouTubeFile file = PlaylistQueue.getInstance().next();
        GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (file != null) {
                    stop();
                    playSelectedFile(file);
                } else {
                    stop();
                    refreshPlaylistAdapter(true);
                }
            }
        });
    }

    /**
     * Allowed when playback is permitted or the app is in background mode. At the end of the queue
     * nothing happens, and top-100 videos are not added to history.
     */
    @Override
    public void playNext() {
        if (allowPlayback || (!allowPlayback && MainActivity.backgroundMode)) {
            final YouTubeFile file = PlaylistQueue.getInstance().next();
            if (file != null) {
                GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        stop();
                        if (!(file instanceof Top100Video)) {
                            HistoryFragment.getInstance().addFile(file);
                        }
                        playSelectedFile(file);
                    }
                });
            }
        }
    }

    /**
     * Same rules as playNext, but it steps back through the queue.
     */
    @Override
    public void playPrevious() {
        if (allowPlayback || (!allowPlayback && MainActivity.backgroundMode)) {
            final YouTubeFile file = PlaylistQueue.getInstance().previous();
            if (file != null) {
                GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        stop();
                        if (!(file instanceof Top100Video)) {
                            HistoryFragment.getInstance().addFile(file);
                        }
                        playSelectedFile(file);
                    }
                });
            }
        }
    }

    /**
     * With no current file nothing changes except the autoResume reset. Pausing clears isPlaying
     * and sets isPaused. Resuming has the same permission check as playNext and also updates the
     * activity's playback state.
     */
    @Override
    public void togglePlayPause() {
        ErrorLogger.logMessage("PlayerManagerWebView play called");
        if (PlaylistQueue.getInstance().getCurrentFile() != null) {
            if (isPlaying) {
                if (webView != null)
                    webView.pause();
                isPlaying = false;
                isPaused = true;
                setPlayingState(false);
                if (autoResume) {
                    GuiManager.getInstance().startNotificationService();
                }
            } else if (allowPlayback || (!allowPlayback && MainActivity.backgroundMode)) {
                if (webView != null)
                    webView.play();
                    
                isPlaying = true;
                isPaused = false;
                setPlayingState(true);

                GuiManager.getInstance().startNotificationService();
                // Trigger notification from the activity
                GuiManager.getInstance().getActivity()
                        .updatePlaybackState(4L, PlaylistQueue.getInstance().getCurrentFile());
            }
        }
        // Reset on every call, so a screen-off's false value affects only the single pause it
        // triggers.
        autoResume = true;
    }

    /**
     * Pauses only when playing, so calling it while paused does not resume playback.
     */
    @Override
    public void pause() {
        if (isPlaying) {
            togglePlayPause();
        }
    }

    /**
     * Acts only while playing; it stops progress updates before stopping the web view and leaves
     * isPaused unchanged.
     */
    @Override
    public void stop() {
        if (isPlaying) {
            setProgressUpdates(false);
            isPlaying = false;
            setPlayingState(false);
            
            if (webView != null)
                webView.stop();
        }
    }
    
    /**
     * Runs on each playing state reported by the web view, so it also runs after a resume and sets
     * the seek bar maximum and duration each time. The zoom button update is delayed by 100 ms.
     */
    public void onVideoReady() {
        // Trigger notification from the activity
        GuiManager.getInstance().getActivity().updatePlaybackState(4L, PlaylistQueue.getInstance().getCurrentFile());
        GuiManager.getInstance().startNotificationService();
        
        setMaxLength(webView.getMaxVideoPositionMs());
        
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateZoomButton();
            }
        }, 100);

        setProgressUpdates(true);
        refreshPlaylistAdapter(true);
        setPlayingState(true);

        // Both bars take the millisecond duration, which matches the progress values set in
        // progressTask.
        seekBar.setMax(webView.getMaxVideoPositionMs());
        horizontalSeekBar.setMax(webView.getMaxVideoPositionMs());

        isPlaying = true;

        if (progressBar.getVisibility() == View.VISIBLE)
            setProgressVisibility(View.GONE);
        
        updateDurationIfMissing(PlaylistQueue.getInstance().getCurrentFile());
    }

    /**
     * Stores the length only when the web view reports a positive length and the file's duration
     * is empty or "0". An unknown length of -1 is skipped. onFileSelected then refreshes the views
     * that show the duration.
     */
    private void updateDurationIfMissing(YouTubeFile file) {
        final int videoLength = Long.valueOf(webView.getMaxVideoPositionMs()).intValue();
        if (file != null && videoLength > 0 && (TextUtils.isEmpty(file.getDuration()) || file.getDuration().equals("0"))) {
            storeDuration(file, videoLength);
            onFileSelected(file);
        }
    }

    /**
     * Marks history inactive, tells the playlist manager about the file id and refreshes the
     * history view; the player's playlist is refreshed only when its view exists.
     */
    @Override
    public void onFileSelected(YouTubeFile obj) {
        HistoryFragment.getInstance().setActive(false);
        PlaylistManager2.getInstance().onPlaylistUpdated(true, obj.getId(), true);
        SearchManager3.getInstance().refreshHistoryView();
        
        if (playlistView != null) {
            refreshPlaylist();
        }
    }

    /**
     * The adapter gets the whole queue and the current index. A click stores the clicked position
     * as the queue index before playback so that next and previous continue from there.
     */
    @Override
    public void addToPlaylistQueue() {
        int currentIndex = PlaylistQueue.getInstance().getIndex();
        playlistAdapter = new PlayerPlaylistAdapter(GuiManager.getInstance().getActivity(), 
                PlaylistQueue.getInstance().getQueue(), currentIndex);

        playlistAdapter.setOnItemClickListener(new PlayerPlaylistAdapter.ItemClickListener() {

            @Override
            public void onItemClick(YouTubeFile file, int position) {
                if (file != null) {
                    stop();

                    if (!(file instanceof Top100Video)) {
                        HistoryFragment.getInstance().addFile(file);
                    }
                    PlaylistQueue.getInstance().setIndex(position);
                    playSelectedFile(file);
                }
            }
        });

        if (playlistView != null) {
            // Set LayoutManager
            LinearLayoutManager layoutManager = new LinearLayoutManager(EnvironmentUtils.getApplicationContext());
            playlistView.setLayoutManager(layoutManager);
            playlistView.setItemAnimator(new DefaultItemAnimator());
            // Thumbnails are shown only while the web view is playing.
            if (webView != null && webView.isPlaying()) {
                playlistAdapter.setShowThumbnails(true);
            }
            // Set Adapter
            playlistView.setAdapter(playlistAdapter);
            // Scroll to currently playing file
            ((LinearLayoutManager) playlistView.getLayoutManager()).scrollToPositionWithOffset(
                    currentIndex, playlistView.getHeight() / 2);
        }
    }
    
    @Override
    public void setStatusMessage(String videoId, int playlistPos) {
        // Shows the overlay again if it was hidden and forces an orientation update even in
        // background mode.
        if (playerLayout != null && playerLayout.getVisibility() == View.GONE) {
            playerLayout.setVisibility(View.VISIBLE);
            applyOrientation(true);
        }
        
        // With suppressLoad set, the player becomes visible but the video is not loaded.
        if (webView != null && !suppressLoad) {
            webView.loadVideo(videoId, playlistPos);
        }
    }

    @Override
    public void onStateChanged(int state) {
        // Playing runs onVideoReady; ended advances only when autoPlay is set; other states are
        // ignored.
        if (state == PlayerWebView.PlayerState.STATE_PLAYING) {
            onVideoReady();
        } else if (state == PlayerWebView.PlayerState.STATE_ENDED) {
            if (autoPlay) {
                playNext();
            }
        }
    }
    
    @Override
    public void onScreenStateChanged(boolean isOn) {
        // Only the screen turning off is acted on. It stops the notification service, reports the
        // paused state to the media session and pauses playback, and screen-on is ignored.
        if (!isOn) {
            // Cleared before pausing so that the pause branch of togglePlayPause does not restart
            // the notification service that was just stopped.
            autoResume = false;
            GuiManager.getInstance().stopNotificationService(playerMainLayout.getContext());
            GuiManager.getInstance().getActivity().updatePlaybackState(2L, PlaylistQueue.getInstance().getCurrentFile());
            pause();
        }
    }
    
    @Override
    public void onHomeKeyPressed() {
        // The dialog and menu references are cleared whether or not they were showing, so later
        // home presses do not touch stale dialogs.
        if (sleepTimerDialog != null && sleepTimerDialog.isShowing()) {
            sleepTimerDialog.dismiss();
            sleepTimerDialog = null;
        } else {
            sleepTimerDialog = null;
        }
        
        if (shareMenu != null) {
            shareMenu.dismissDialogs();
            shareMenu = null;
        }

        if (heartDialog != null && heartDialog.isShowing()) {
            heartDialog.dismiss();
            heartDialog = null;
        } else {
            heartDialog = null;
        }
        
        // Minimize the docked player
        if (isDocked)
            setCorner(false, CornerPosition.BOTTOM_RIGHT);
    }

    @Override
    void onHeartClicked() {
        if (PlaylistQueue.getInstance().getCurrentFile() == null)
            return;
        
        // A song already liked only shows the heart count and skips the dialog and analytics.
        if (likedSongId.equals(PlaylistQueue.getInstance().getCurrentFile().getId())) {
            // The song is already liked
            super.showHeartCount(0);
            return;
        }
        
        final String songTitle = PlaylistQueue.getInstance().getCurrentFile().getTitle();
        AnalyticsManager.instance.eventCustomWithAttribute("heart_button", "heart_liked_song", songTitle);
        // Once the user has picked "don't show again", the song is liked straight away with no
        // dialog.
        if (PreferenceStore.getInstance().getBooleanWithDefault("HEART_DONT_SHOW_AGAIN", false)) {
            addHeartSong();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(playerLayout.getContext());
            String title = songTitle;
            // Dashes are removed from the title before formatting, so "Artist - Song" becomes
            // "Artist  Song".
            if (!TextUtils.isEmpty(title)) {
                title = title.replace("-", "");
            }
            alert.setIcon(R.drawable.ic_launcher);
            alert.setTitle("");
            alert.setMessage(String.format(
                    alert.getContext().getString(R.string.heart_dialog_title), title));
            
            alert.setNeutralButton(R.string.heart_yes_dont_show_again_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceStore.getInstance().putBoolean2("HEART_DONT_SHOW_AGAIN", true);
                            addHeartSong();
                            dialog.dismiss();
                        }
                    });
            
            alert.setNegativeButton(R.string.heart_no_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            
            alert.setPositiveButton(R.string.heart_yes_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            addHeartSong();
                            dialog.dismiss();
                        }
                    });
            heartDialog = alert.create();
            // The dialog gets the same window type as the player overlay, so it can be shown from
            // the overlay's context above other apps.
            if (Build.VERSION.SDK_INT >= 26) {
                heartDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                heartDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            }
            heartDialog.show();
        }
    }

    @Override
    void toggleSleepTimer() {
        // When inactive, the dialog is opened and its reference is kept for onHomeKeyPressed. When
        // active, the timer is cancelled, its indicator hidden, a message shown and an ad
        // requested.
        if (!SleepTimer.getInstance().isActive()) {
            showSleepTimerDialog();
            sleepTimerDialog = AppDialogs.createSleepTimerDialog(playerLayout.getContext());
            AnalyticsManager.instance.eventCustom("sleep_timer_on");
        } else {
            SleepTimer.getInstance().cancel();
            hideSleepTimerOn();
            showTitleMessage(GuiManager.getInstance().getActivity().getString(R.string.player_sleep_timer_off));
            AnalyticsManager.instance.eventCustom("sleep_timer_off");
            InterstitialAds.showAdForKey("2");
        }
    }

    @Override
    void sharePlayer() {
        // Minimizes the player first so the share sheet is not covered by the full-screen overlay.
        setCorner(false, CornerPosition.TOP_RIGHT);
        AppUtils.shareSong(playerLayout.getContext(), PlaylistQueue.getInstance().getCurrentFile());
        AnalyticsManager.instance.eventCustom("share_in_player");
        showTitle(false);
    }

    @Override
    void addToPlaylist() {
        // The reference is kept so that pressing Home can dismiss its dialogs.
        shareMenu = new AddToPlaylistDialog();
        shareMenu.show(playerLayout.getContext(), PlaylistQueue.getInstance().getCurrentFile(), getRepeatFlag());
    }

    @Override
    void showPortraitLayout() {
        // The portrait container is 200 dp high and full width, with the header shown.
        topHeaderLayout.setVisibility(View.VISIBLE);
        
        ViewGroup.LayoutParams params = webViewContainer.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 200);
        webViewContainer.setLayoutParams(params);

        // isDocked is passed as fillScreen, so the window is moved to the corner only while
        // minimized.
        positionMiniPlayer(isDocked, CornerPosition.BOTTOM_RIGHT, true);
        
        super.showPortraitLayout();
    }
    
    @Override
    void showLandscapeLayout() {
        // The header is hidden and the container fills the window, so the video uses the whole
        // landscape screen.
        topHeaderLayout.setVisibility(View.GONE);
        
        ViewGroup.LayoutParams params = webViewContainer.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        webViewContainer.setLayoutParams(params);

        positionMiniPlayer(isDocked, CornerPosition.BOTTOM_RIGHT, true);
        
        super.showLandscapeLayout();
    }
    
    /**
     * Screen height minus the tab bar and ad frame heights, for example 1080 - 120 - 100 = 860.
     */
    @Override
    int landscapeHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        GuiManager.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels - GuiManager.getInstance().getTabLayout().getHeight()
                - AdsManager.getInstance().getAdFrame().getHeight();
    }

    /**
     * Needs setupPlayerViews to have run, since the web view is read without a null check.
     */
    public int getCurrentSeconds() {
        return webView.getCurrentVideoPositionSeconds();
    }

    @Override
    public boolean isBusy() {
        // True only while the full player is shown.
        return isDocked;
    }

    /**
     * False before setup; true only when the overlay is visible and the full player is shown.
     */
    @Override
    public boolean isActive() {
        if (playerLayout == null)
            return false;
        if (playerLayout.getVisibility() == View.VISIBLE && isDocked)
            return true;
        return false;
    }
    
    @Override
    void toggleEqualizer() {
    }

    @Override
    void setHdQuality(boolean desired) {
        // Ignored before the web view exists.
        if (webView != null) {
            webView.setHDQualityVideo(desired);
        }
    }
    
    /**
     * Attaches this manager to the webview, with HD enabled when the stored resolution key is "22"
     */
    public void applyResolutionSetting() {
        // Any stored value other than "22", including the default used when nothing is stored,
        // attaches with HD off.
        String resolutionKey = PreferenceStore.getInstance().getStringWithDefault("RESOLUTION_KEY", "18");
        webView.attach(this, resolutionKey.equals("22") ? true : false);
    }
    
    public ConstraintLayoutKeyDispatchWrapper getPlayerLayout() {
        return playerLayout;
    }

}
