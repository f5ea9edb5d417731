/*
 * Downloads an update APK from the URL passed as first argument to the path StoragePaths reports,
 * shows progress, then opens the package installer on the file. A partial wake lock taken in
 * onPreExecute keeps the CPU running during the transfer and is released in both onPostExecute and
 * onCancelled. doInBackground returns null on success or an error text otherwise. onPostExecute
 * turns null into installUpdate and any other result into showDownloadError. GuiManager's updating
 * flag is cleared on both end paths.
 */
package com.dalrelix.colorseverywhere.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUpdateTask extends NetworkExecutors<String, Integer, String> {
    private ProgressBar progressBar;
    private Dialog dialog;
    private PowerManager.WakeLock wakeLock;

    public DownloadUpdateTask(ProgressBar bar, Dialog dialog){
        progressBar = bar;
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) GuiManager.getInstance().getActivity().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(sUrl[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Ten-second limits for connecting and for each read, so a stalled server ends in the
            // catch block instead of blocking the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            // report an error when the server does not answer HTTP 200 OK
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 answer returns a message rather than throwing, so onPostExecute gets a
                // non-null result and reports an error.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // download the file
            input = connection.getInputStream();

            File oldFile = new File(StoragePaths.getInstance().getUpdateApkPath());
            // Any earlier download at the same path is removed before the new file is written.
            if(oldFile.exists()) {
                oldFile.delete();
            }

            output = new FileOutputStream(StoragePaths.getInstance().getUpdateApkPath());

            // Reads up to 64 KiB at a time. A read may return fewer bytes, so only the first count
            // bytes of the buffer are written.
            byte data[] = new byte[65536];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                output.write(data, 0, count);
                // The percentage is computed in long arithmetic before the int cast. For example,
                // 3,276,800 bytes of 6,553,600 gives 50.
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                else{
                    // With no content length there is no percentage, so the bar is set to
                    // indeterminate from the UI thread. This is posted once for every chunk read.
                    GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setIndeterminate(true);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Shows the error on the UI thread here and also returns the exception text as the
            // result.
            showDownloadError();
            return e.toString();
        } finally {
            try {
                // A failure while closing is ignored, so it cannot replace the value already being
                // returned.
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) { }
        }
        return null;
    }

    /**
     * Posts to the UI thread because it is also called from doInBackground.
     */
    private void showDownloadError(){
        GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GuiManager.getInstance().getActivity(), "Update error...", Toast.LENGTH_SHORT).show();
                if (dialog != null) {
                    dialog.dismiss();
                }
                GuiManager.getInstance().setUpdating(false);
            }
        });
    }

    @Override
    protected void onCancelled() {
        GuiManager.getInstance().setUpdating(false);
        // The lock taken in onPreExecute must be released on the cancel path as well as in
        // onPostExecute, or it stays held.
        wakeLock.release();
        if(dialog != null){
            dialog.dismiss();
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        GuiManager.getInstance().setUpdating(false);
        wakeLock.release();
        if (result != null) {
            showDownloadError();
        }else{
            installUpdate();
        }
        super.onPostExecute(result);
    }

    private void installUpdate(){
        if (dialog != null) {
            dialog.dismiss();
        }

        String filename = StoragePaths.getInstance().getUpdateApkPath();
        Activity activity = GuiManager.getInstance().getActivity();
        // From API 24 a file Uri may not leave the app: the installer gets a content Uri to read.
        Uri contentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(filename))
                : Uri.fromFile(new File(filename));

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(contentUri, "application/vnd.android.package-archive");
        // Lets the installer read the content Uri. Without this grant the FileProvider Uri used
        // from API 24 on cannot be opened by the installer.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        GuiManager.getInstance().getActivity().startActivity(i);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Each progress update takes the bar out of indeterminate mode and sets a 0 to 100 scale
        // that matches the published percentage.
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(progress[0]);
    }
}
