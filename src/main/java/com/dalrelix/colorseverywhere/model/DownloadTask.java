/*
 * Downloads the URL given as the first parameter into the APK path on a background thread, holding
 * a partial wake lock from onPreExecute until onPostExecute or onCancelled releases it. While
 * bytes arrive, the progress bar shows a percentage when the server reports a length, and is
 * switched to indeterminate otherwise. doInBackground returns null on success or a message string
 * on failure. onPostExecute uses that to either set a stored flag and possibly open the share
 * dialog, or to show the error path. The optional dialog is dismissed on every finishing path.
 */
package com.dalrelix.colorseverywhere.model;

import android.app.Dialog;
import android.content.Context;
import android.os.PowerManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PreferenceStore;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends NetworkExecutors<String, Integer, String> {

    private ProgressBar progressBar;
    private Dialog dialog;
    private PowerManager.WakeLock wakeLock;
    boolean running = true;
    private boolean showErrorToast = false;


    /**
     * progBar and dlg may be null. showToast enables the error toast and also, on success,
     * showing the share dialog.
     */
    public DownloadTask(ProgressBar progBar, Dialog dlg, boolean showToast) {
        progressBar = progBar;
        dialog = dlg;
        showErrorToast = showToast;
    }

    @Override
    protected void onPreExecute() {
        PowerManager pm = (PowerManager)GuiManager.getInstance().getActivity().getSystemService(Context.POWER_SERVICE);
        // The lock is tagged with this class's name, and the partial level keeps the CPU awake
        // while the screen may turn off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
        super.onPreExecute();
    }


    @Override
    protected String doInBackground(String... params) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // A call with no parameters throws here; the catch below turns that into a failure
            // string like any other exception.
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            // A stalled connect or read fails after 5000 ms with an exception, which is returned
            // as a failure string.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();


            // report any response other than 200
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // An early return here still runs the finally block, which finds both streams null
                // and closes nothing.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // Any earlier copy at the same path is removed before the new stream opens.
            File file = new File(StoragePaths.getInstance().getApkPath());
            if (file.exists()) {
                file.delete();
            }
            output = new FileOutputStream(StoragePaths.getInstance().getApkPath());

            byte data[] = new byte[1024 * 64];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
                if (fileLength > 0 && progressBar != null) {
                    // The math is done in long so total * 100 cannot overflow on large files. For
                    // example, 32768 bytes of a 131072-byte file gives 25. A value is published
                    // after every read, so the same percentage may repeat.
                    publishProgress((int) (total * 100 / fileLength));
                } else if (progressBar != null){
                    // doInBackground runs off the UI thread, so the widget change is posted to the
                    // activity; this is posted once per chunk while the length is unknown.
                    GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setIndeterminate(true);
                        }
                    });
                }
            }

        } catch (Exception e) {
            // The exception's toString becomes the result, which onPostExecute treats as a
            // failure.
            return e.toString();
        } finally {
            // A failing close is ignored, so the value already chosen by the try or catch is what
            // gets returned.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
        }
        // Null is the only success signal onPostExecute checks for.
        return null;
    }

    /**
     * Runs on the UI thread via the activity; onPostExecute also dismisses the dialog after
     * calling this, so a dismiss may happen twice.
     */
    private void showDownloadError(){
        GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }

                if (showErrorToast) {
                    Toast.makeText(GuiManager.getInstance().getActivity(), "Share error...", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onCancelled() {
        if (dialog != null) {
            dialog.dismiss();
        }
        wakeLock.release();
        super.onCancelled();
    }


    @Override
    protected void onPostExecute(String result) {
        wakeLock.release();
        if (result != null) {
            showDownloadError();
        } else {
            // Recorded only on success, before the optional share dialog opens.
            PreferenceStore.getInstance().putBoolean2("share_file_download_finished", true);
            if (showErrorToast) {
                // The same flag that enables the error toast also decides whether a finished
                // download opens the share dialog.
                GuiManager.getInstance().showShareDialog();
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPostExecute(result);
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // progressBar is not null here, because publishProgress is only called after checking that
        // it is set.
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(progress[0]);
    }
}
