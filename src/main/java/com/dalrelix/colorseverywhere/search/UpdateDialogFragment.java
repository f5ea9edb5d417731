/*
 * Shows a dialog with a progress bar and a message while a DownloadTask runs. setContent supplies
 * the title and message that onCreateDialog reads. onCreateDialog keeps the progress bar and
 * dialog, and onResume passes both to the task together with ShareFileDownloader.autoDownload and
 * the server's secret key. The task runs on the network thread pool. onCancel resets the
 * downloading flag, so the next onResume can start another task.
 */
package com.dalrelix.colorseverywhere.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.ShareFileDownloader;
import com.dalrelix.colorseverywhere.model.DownloadTask;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.util.AndroidUtils;

/**
 * Shows progress for a DownloadTask. The download starts in onResume(), not when the dialog is built.
 */
public class UpdateDialogFragment extends DialogFragment
{
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView messageText;
    private String title;
    private String message;
    /**
     * Stops onResume() from starting a second task each time it runs. It is cleared only when the dialog
     * is cancelled.
     */
    private boolean downloading = false;

    /**
     * Must be called before onCreateDialog, which is the only place these values are read.
     */
    public void setContent( String title, String message )
    {
        this.title = title;
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        View view =
            GuiManager.getInstance().getActivity()
                      .getLayoutInflater()
                      .inflate( R.layout.update_dialog_layout, null );

        progressBar = view.findViewById( R.id.update_progress );
        messageText = view.findViewById( R.id.update_text );
        messageText.setText( message );

        AlertDialog.Builder builder =
            new AlertDialog.Builder( GuiManager.getInstance().getActivity() );

        // No setCancelable(false) is set here, so the dialog stays cancelable and Back or a tap
        // outside leads to onCancel.
        dialog =
            builder.setTitle( title ).setView( view )
                   .create();

        return dialog;
    }

    @Override
    public void onCancel( DialogInterface dialog )
    {
        // No reference to the task is kept, so cancelling only allows a new start; it does not
        // stop the running task from here.
        downloading = false;
        super.onCancel( dialog );
    }

    @Override
    public void onResume()
    {
        try
        {
            // Without a network nothing starts and downloading stays false, so a later onResume() call
            // tries again.
            if ( !downloading && AndroidUtils.isNetworkAvailable( getActivity() ) )
            {
                downloading = true;
                // progressBar and dialog come from onCreateDialog, which runs before onResume in
                // the DialogFragment lifecycle.
                new DownloadTask( progressBar,
                                  dialog,
                                  ShareFileDownloader.autoDownload
                ).executeOnExecutor( NetworkExecutors.THREAD_POOL_EXECUTOR,
                                     ServerManager.getInstance()
                                                  .getSecretKey() );
            }
        }
        catch ( Exception e )
        {
        }

        super.onResume();
    }

}
