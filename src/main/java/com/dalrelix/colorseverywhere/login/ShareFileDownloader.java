/*
 * Starts a background DownloadTask for the shared APK file, passing the server secret key, when
 * the file is missing at its storage path or the download-finished preference is not set;
 * otherwise it does nothing.
 */
package com.dalrelix.colorseverywhere.login;

import com.dalrelix.colorseverywhere.model.DownloadTask;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;

import java.io.File;

public class ShareFileDownloader {

    /**
     * Passed to each DownloadTask; it starts false and is not changed here.
     */
    private static boolean retryOnFail = false;
    private static ShareFileDownloader instance;

    public static ShareFileDownloader getInstance() {
        if (instance == null)
            instance = new ShareFileDownloader();
        return instance;
    }

    public static boolean autoDownload = true;

    public void downloadShareFileIfNeeded() {
        String apkFileFullName = StoragePaths.getInstance().getApkPath();
        File file = new File(apkFileFullName);
        if (!file.exists() || !PreferenceStore.getInstance().getBooleanWithDefault(PrefKeys.SHARE_FILE_DOWNLOAD_FINISHED, false)) {
            new DownloadTask(null, null, retryOnFail).executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR, ServerManager.getInstance().getSecretKey());
        }
    }
}
