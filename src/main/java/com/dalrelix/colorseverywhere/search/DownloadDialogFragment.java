/*
 * Shows a progress dialog for a DownloadUpdateTask that the user can stop. setContent supplies the
 * title and message, and onCreateDialog reads them when it builds the dialog. onCreateDialog keeps
 * the progress bar and the dialog, and onResume passes both to a task it starts on the network
 * thread pool with the server's key. The Cancel button cancels that task, dismisses the dialog and
 * sets the GUI manager's updating flag to false.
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
import com.dalrelix.colorseverywhere.model.DownloadUpdateTask;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

public class DownloadDialogFragment extends DialogFragment
{
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView messageText;
    private String title;
    private String message;
    /**
     * Set to true once a task starts and never set back to false in this class, so onResume starts
     * at most one task for each fragment instance.
     */
    private boolean downloading = false;
    /**
     * Holds the running task so that Cancel can stop it. It stays null until onResume() starts one.
     */
    private NetworkExecutors<String, Integer, String> downloadTask = null;

    /**
     * The values are only read in onCreateDialog, so this must be called before the dialog is
     * created for them to appear.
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
        builder.setNegativeButton( R.string.button_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // downloadTask is still null if Cancel is pressed before onResume has started a
                // task, for example while there is no network.
                if ( downloadTask != null )
                {
                    downloadTask.cancel( true );
                }
                // This dialog is the listener's parameter, which shadows the field of the same
                // name.
                if ( dialog != null )
                {
                    dialog.dismiss();
                }
                GuiManager.getInstance().setUpdating( false );
            }
        } );

        // Because of setCancelable(false), Back and taps outside the dialog do not close it, so
        // the Cancel button is the way shown here to stop the task.
        dialog =
            builder.setTitle( title ).setCancelable( false ).setView( view )
                   .create();

        return dialog;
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
                // progressBar and dialog were set in onCreateDialog, which the DialogFragment
                // lifecycle runs before onResume.
                downloadTask =
                    new DownloadUpdateTask( progressBar,
                                            dialog
                    ).executeOnExecutor( NetworkExecutors.THREAD_POOL_EXECUTOR,
                                         ServerManager.getInstance()
                                                      .getYoutubeKey() );

            }
        }
        catch ( Exception e )
        {
            // Any failure is logged, and super.onResume() still runs afterwards.
            ErrorLogger.log(e);
        }

        super.onResume();
    }

}
