/*
 * Plays a YouTubeFile through an Android MediaPlayer after asking an ExtractorSelector for a
 * stream URL. The URL is either played directly or downloaded to a cache file while the player is
 * pointed at a local proxy address. startPlayback chooses the extractor play mode from free space
 * and the cachingAllowed flag, and requestStream handles the extractor callbacks. A resolved URL
 * goes either to startMediaPlayer or to openConnection, which starts downloadLoop on a background
 * thread; that loop buffers to disk, triggers playFromProxy once enough bytes arrive, and saves a
 * finished download to the playlist database. retryCount persists across requests and switches
 * ServerManager's extractor to server mode after three failures, while stop detaches the pending
 * request, deletes an incomplete cache file and closes the download stream.
 */
package com.dalrelix.colorseverywhere.model;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Handler;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PreferenceStore;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.ServerSwitchManager;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.model.extractor.ExtractError;
import com.dalrelix.colorseverywhere.model.extractor.WebViewExtractor;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLException;

@SuppressLint("NewApi")
public class StreamingMediaPlayer {

    /** Cache modes **/
    private static final int CACHE_MODE_ON = 1;
    private static final int CACHE_MODE_OFF = 0;
    /**
     * stop releases the proxy connection only while cacheMode equals CACHE_MODE_ON.
     */
    private static int cacheMode = CACHE_MODE_ON;

    /**
     * Signature modes are compared against the mode passed to onUrlResolved and against
     * ServerManager's extractor: "0" plays the URL directly, "1" downloads through the cache, and
     * "3" is the mode whose failed connections count toward retries.
     */
    public static final String SERVER_BASED_SIGNATURE = "0";
    @Deprecated
    public static final String LOCAL_ONE_SONG_BASED_SIGNATURE = "1";
    @Deprecated
    public static final String LOCAL_CURRENT_SONG_BASED_SIGNATURE = "2";
    public static final String LOCAL_JS_SONG_BASED_SIGNATURE = "3";

    /**
     * Play modes handed to ExtractorSelector; startPlayback uses FUNCTION_PARSE when space is low
     * or caching is not allowed.
     */
    public static final int FUNCTION_PARSE = 0;
    public static final int FUNCTION_START_ADULT = 1;
    /**
     * Once incrementRetry has counted this many failures, the extractor is set to
     * SERVER_BASED_SIGNATURE for later requests.
     */
    private static final int LOCAL_JS_PLAY_THRESHOLD = 3;

    private static final int MIN_AVAILABLE_SPACE = 100;

    private static final String LOCAL_PROXY = "http://127.0.0.1:%d/";

    /**
     * Static, so the value set by the latest startPlayback call is shared by all instances; it
     * copies PlayerManager.forceProgressReset.
     */
    private static boolean cachingAllowed = true;
    /**
     * Both limits are compared in downloadLoop with bufferedSeconds, which is bytes divided by
     * 1000, so 1000 means about 1,000,000 buffered bytes and 5000 about 5,000,000.
     */
    public final int bufferTargetMillis = 5000;
    private final int bufferCheckMillis = 1000;
    /**
     * Set from the Content-Length header in openConnection; compared with the cache file length to
     * decide whether a download is complete.
     */
    private int contentLength = 0;
    /**
     * Not reset by startPlayback; only a successful connection in LOCAL_JS mode puts it back to 0.
     */
    private int retryCount = 0;
    int errorCount = 0;
    com.dalrelix.colorseverywhere.listener.FileActionListener listener;
    private static final String TAG = "StreamingMediaPlayer";
    private URL url;
    private URLConnection connection;
    private BufferedInputStream inputStream;
    private File cacheFile;
    private int totalBytesRead = 0, bytesWritten = 0, bufferedSeconds;
    private MediaPlayer mediaPlayer;
    private boolean ready = false, cancelled = false;
    private YouTubeFile currentFile;
    /**
     * Built with the no-argument constructor, so posted runnables run on the looper of the thread
     * that created this object rather than on the download thread.
     */
    private Handler handler = new Handler();
    /**
     * The request whose callback is live; requestStream and stop call setCallback(null) on it
     * before it is replaced or abandoned.
     */
    private com.dalrelix.colorseverywhere.model.extractor.ExtractorSelector currentRequest;

    private String lastUrl;
    int pendingStarts = 0;
    private boolean started = false;
    /**
     * With free space at least MIN_AVAILABLE_SPACE and caching allowed it requests
     * FUNCTION_START_ADULT, otherwise FUNCTION_PARSE; the no-space toast appears only when caching
     * was allowed but space is short, e.g. 50 available with caching on.
     */
    public void startPlayback(final MediaPlayer mp, final YouTubeFile currentFile) {
        mediaPlayer = mp;
        contentLength = 0;
        cacheFile = null;
        cachingAllowed = PlayerManager.forceProgressReset;
        this.currentFile = currentFile;

        final boolean lowOnSpace = AndroidUtils.availableSpaceMb(new File(StoragePaths.getInstance().getSaveDirectory())) < MIN_AVAILABLE_SPACE;
        if (lowOnSpace || !cachingAllowed) {
            if (lowOnSpace && cachingAllowed) {
                GuiManager.getInstance().showNoSpaceToast();
            }
            requestStream(currentFile, FUNCTION_PARSE, ServerManager.getInstance().getExtractor());
        } else {
            requestStream(this.currentFile, FUNCTION_START_ADULT, ServerManager.getInstance().getExtractor());
        }
    }

    private void requestStream(final YouTubeFile _currentFile, final int playMode, final String extractorMode) {
        if (currentRequest != null) {
            currentRequest.setCallback(null);
        }

        // The preferred format comes from RESOLUTION_KEY, with "18" when unset.
        final String formatOverride = PreferenceStore.getInstance().getStringWithDefault("RESOLUTION_KEY", "18");
        currentRequest = new com.dalrelix.colorseverywhere.model.extractor.ExtractorSelector(_currentFile, playMode, extractorMode, formatOverride, new com.dalrelix.colorseverywhere.model.extractor.StreamListener() {
            @Override
            public void onStreamReady(final YouTubeFile file, final int playMode, ExtractError errorCode, String errorMessage) {
                // A local extraction error counts toward the retry threshold and is retried on the
                // UI thread with the server-based extractor.
                if (errorCode == ExtractError.LOCAL_URL_EXTRACT_ERROR) {
                    ErrorLogger.logException(new Exception(errorMessage));
                    incrementRetry();
                    GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestStream(file, playMode, SERVER_BASED_SIGNATURE);
                        }
                    });
                }
                    // Separate from the check above: network failures and server errors move on to
                    // the next search result, while LOCAL_URL_EXTRACT_ERROR does not skip.
                    if ( errorCode == ExtractError.LOCAL_URL_NO_NETWORK ||
                        errorCode == ExtractError.SERVER_URL_NO_NETWORK || errorCode == ExtractError.SERVER_URL_ERROR)
                    PlayerManager.getInstance().playNextFromSearch();
            }

            @Override
            public void onUrlResolved(String streamUrl, String signatureMode) {
                lastUrl = streamUrl;
                // Updates the field currentFile, not the callback's file argument.
                if (currentFile != null && AndroidUtils.isNotEmpty(streamUrl)) { currentFile.setSubtitle(streamUrl); }
                try {
                    // Only modes "0" and "1" act here; any other mode leaves playback untouched.
                    if (signatureMode.equalsIgnoreCase(SERVER_BASED_SIGNATURE)) {
                        startMediaPlayer(streamUrl);
                    } else if (signatureMode.equalsIgnoreCase(LOCAL_ONE_SONG_BASED_SIGNATURE)) {
                        resetState();
                        // openConnection clears ready again on a bad response in server mode, so
                        // the fetchSettings callback then falls back.
                        ready = true;
                        cacheFile = new File(StoragePaths.getInstance().getVideoPath(currentFile.getId()));
                        cacheFile.deleteOnExit();
                        openConnection(streamUrl);
                    }
                } catch (final Exception e) { ErrorLogger.logException(e); }
            }
        });
    }

    private void incrementRetry() {
        retryCount++;
        if (retryCount >= LOCAL_JS_PLAY_THRESHOLD) {
            try {
                ServerManager.getInstance().setExtractor(SERVER_BASED_SIGNATURE);
            } catch (Exception e) { ErrorLogger.logException(e); }
        }
    }

    private void resetState() {
        bufferedSeconds = 0;
        ready = false;
        inputStream = null;
        url = null;
        connection = null;
        cancelled = false;
    }

    private void openConnection(String streamUrl) throws Exception {
        try {
            url = new URL(streamUrl);
            connection = url.openConnection();
            // Reads may block for up to 20 s and connecting for up to 5 s before an exception is
            // raised.
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(5000);
            contentLength = connection.getContentLength();
            // An unknown length (-1) or a text/plain body is treated as a failed media URL and
            // nothing is downloaded.
            if (contentLength == -1 || connection.getContentType().equalsIgnoreCase("text/plain")) {

                if (ServerManager.getInstance().getExtractor().equals(SERVER_BASED_SIGNATURE)) {
                    ready = false;
                    ServerManager.getInstance().fetchSettings(new ServerManager.Listener() {
                        @Override
                        public void onComplete() {
                            if (!isReady()) { fallBackToServer(); }
                        }
                    });
                } else if (ServerManager.getInstance().getExtractor().equals(LOCAL_JS_SONG_BASED_SIGNATURE)) {
                    // In local JS mode the failure counts toward the retry threshold, the stored
                    // decryption key is cleared with null, and the file is replayed at once.
                    incrementRetry();
                    WebViewExtractor.saveDecryptionKey(null);
                     fallBackToServer();
                }
                return;
            }
            else
            {
                PlayerManager.getInstance().setTotalLength(contentLength);
            }
        } catch (final Exception e) {
            ErrorLogger.logException(TAG, e);
            return;
        }
        // A connection that returned real media resets the local retry count.
        if (ServerManager.getInstance().getExtractor().equals(LOCAL_JS_SONG_BASED_SIGNATURE)) { retryCount = 0; }
        // downloadLoop blocks on network reads, so it runs on its own thread; its exceptions are
        // only logged.
        new Thread(new Runnable() {
            public void run() {
                try {
                     downloadLoop();
                } catch (final Exception e) {
                    ErrorLogger.logException(TAG, e);
                }
            }
        }).start();
    }

    /**
     * Replays currentFile through PlayerManager on the UI thread, using whatever extractor
     * ServerManager then holds, which incrementRetry may have switched to server mode.
     */
    private void fallBackToServer() {
        GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlayerManager.getInstance().playFile(currentFile);
            }
        });
    }

     private void downloadLoop() throws Exception {
        totalBytesRead = bufferedSeconds = 0;
        started = false;

        try {
            // Retried once if getInputStream throws IllegalStateException; a second failure
            // propagates to the thread's catch.
            inputStream = new BufferedInputStream(connection.getInputStream(), 1024);
        } catch (final IllegalStateException ise) {
            inputStream = new BufferedInputStream(connection.getInputStream(), 1024);
        }
        // Flushed each time the buffer threshold is met so the bytes counted so far are on disk
        // before playFromProxy is called.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cacheFile), 64 * 1024);
        byte buf[] = new byte[1024];
        int bufferedBytes = bytesWritten = 0;
        boolean haveStarted = false, readyToPlay = false;
        if (cancelled) {
            inputStream = null;
        }
        try {
        do {
            if (bos == null) {
                cacheFile = new File(StoragePaths.getInstance().getSaveDirectory());
                bos = new BufferedOutputStream(new FileOutputStream(cacheFile), 64 * 1024);
            }
            int numread = 0;
            try {
                numread = inputStream.read(buf);
            } catch (final Exception e) {
                ErrorLogger.logException(TAG, e);
                handleSslError(e);
                break;
            }
            // -1 means end of stream; the loop also ends on any read exception and when stop has
            // nulled inputStream.
            if (numread < 0) { break; }

            /** Write to file **/
            if (numread >= 1) {
                bos.write(buf, 0, numread);
                bufferedBytes += numread;
                bytesWritten += numread;
                // Counts bytes since the last threshold in thousands: 977 full 1024-byte reads
                // give 1,000,448 bytes, i.e. 1000, which meets the default target.
                bufferedSeconds = bufferedBytes / 1000;
            }
            totalBytesRead += numread;
            // Secondary progress is in bytes, the same unit as the total length set from
            // contentLength.
            PlayerManager.getInstance().setSecondaryProgress(totalBytesRead);
            int targetBufferSeconds = bufferCheckMillis;

            if (ServerSwitchManager.getInstance().isNewServerOn()) {
                targetBufferSeconds = bufferTargetMillis;
            }

                // At each threshold the file is flushed and bufferedBytes restarts at 0; proxy
                // playback starts only at the first one and not while cancelled.
                if (bufferedSeconds >= targetBufferSeconds && !cancelled) {
                    bos.flush();
                    if (!haveStarted) {
                        playFromProxy(cacheFile);
                    }
                    bufferedBytes = 0;
                    haveStarted = true;
                }

            if (!readyToPlay) {
                try {
                    // Checked once, only with the new server off: about 6 KB after playback began,
                    // a player duration of 0 is recorded as a server failure.
                    if (!ServerSwitchManager.getInstance().isNewServerOn() && bufferedBytes >= 6 * 1024 && haveStarted) {
                        readyToPlay = true;
                        if (mediaPlayer.getDuration() == 0) {
                            ServerSwitchManager.getInstance().recordFailure();
                        }
                    }
                } catch (final Exception e) { ErrorLogger.logException(e); }
            }
        } while (inputStream != null);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (final Exception e) {
                ErrorLogger.logException(TAG, e);
            }
            try {
                bos.close();
            } catch (final Exception e) {
                ErrorLogger.logException(TAG, e);
            }
        }

        // Complete only when the file length matches a non-zero contentLength; the file is then
        // marked favourite with its local path in imageUrl and saved, and the listener gets
        // onFileSelected then onFileDeleted on the UI thread.
        if (cacheFile != null && cacheFile.length() == contentLength && cacheFile.length() != 0 && contentLength != 0) {
            currentFile.setIsInFavorite(1);
            currentFile.setImageUrl(cacheFile.getAbsolutePath());
            PlaylistDatabase.getInstance().updateVideoFull(currentFile);
            GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFileSelected(currentFile);
                        listener.onFileDeleted(currentFile);
                    }
                }
            });
        }
    }

    private void handleSslError(final Exception _ex) {
        // getClass() equality matches SSLException itself, not subclasses such as
        // SSLHandshakeException; then playback stops and the last file resumes from its position.
        if (_ex.getClass() == SSLException.class) {
            stop();
            PlayerManager.getInstance().playLastFileFromPosition();
        }
    }

    public void playFromProxy(File _downloadingMediaFile) {
        ServerSwitchManager.getInstance().startConnection();
        // After startConnection, waits 100 ms, stops any playing track and prepares the player
        // asynchronously against the proxy address.
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (mediaPlayer.isPlaying()) { mediaPlayer.stop(); }
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(String.format(LOCAL_PROXY, ServerSwitchManager.getInstance().getProxyPort()));
                    mediaPlayer.prepareAsync();
                } catch (final Exception e) {
                    ErrorLogger.logException(TAG, e);
                }
            }
        }, 100);
    }

    /**
     * Direct path for SERVER_BASED_SIGNATURE: no cache file or proxy, with reset and preparation
     * posted to handler's thread.
     */
    private void startMediaPlayer(final String streamUrl) {
        ErrorLogger.logMessage(TAG + " - startMediaPlayer called");
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(streamUrl);
                    mediaPlayer.prepareAsync();
                } catch (final Exception e) {
                    ErrorLogger.logException(TAG, e);
                }
            }
        });
    }

    public void stop() {
        ErrorLogger.logMessage(TAG + " - stop called");
        try {
            if (currentRequest != null) { currentRequest.setCallback(null); }
            try {
                // Keeps only a complete download as defined in downloadLoop, so e.g. 300,000 bytes
                // of a 4,000,000-byte stream is deleted.
                if (cacheFile != null && (cacheFile.length() != contentLength || cacheFile.length() == 0 || contentLength == 0)) {
                    cacheFile.delete();
                }
            } catch (final Exception e) {
                ErrorLogger.logException(TAG, e);
            }
            // Closing and nulling inputStream ends downloadLoop's loop; the proxy connection is
            // stopped only when a download stream existed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final Exception e) {
                    ErrorLogger.logException(TAG, e);
                }
                inputStream = null;
                ready = false;
                if (cacheMode == CACHE_MODE_ON) {
                    ServerSwitchManager.getInstance().stopConnection();
                }
            }
        } catch (final Exception e) {
            ErrorLogger.logException(TAG, e);
        }
    }

    /**
     * Read by the fetchSettings callback in openConnection to decide whether to fall back.
     */
    public boolean isReady() { return ready; }

    public void setListener(com.dalrelix.colorseverywhere.listener.FileActionListener listener) { this.listener = listener; }
}
