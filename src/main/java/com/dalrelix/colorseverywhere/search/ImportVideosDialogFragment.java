/*
 * Shows a progress dialog while an ImportVideosFilesTask runs. onCreateDialog builds the dialog
 * and keeps its loader view and the dialog itself in fields. The first onResume hands both to a
 * new task. The Cancel button tells the task to stop, dismisses the dialog and clears GuiManager's
 * importing flag.
 */
package com.dalrelix.colorseverywhere.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.model.ImportVideosFilesTask;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.tuyenmonkey.mkloader.MKLoader;

public class ImportVideosDialogFragment extends DialogFragment {

    /**
     * Ensures one task per fragment instance, even though onResume runs on every return to the
     * foreground.
     */
    private boolean importStarted = false;

    private ImportVideosFilesTask importTask = null;

    private MKLoader progressLoader;

    private TextView importText;

    private AlertDialog importDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = GuiManager.getInstance().getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.import_videos_dialog_layout, null);

        progressLoader = dialogView.findViewById(R.id.import_progress);
        importText = dialogView.findViewById(R.id.import_text);
        importText.setText(R.string.import_videos_dialog_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(GuiManager.getInstance().getActivity());
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (importTask != null) {
                    // importError is how cancellation reaches a running task; before the first
                    // onResume the task is still null and is skipped.
                    importTask.importError();
                }
                if (arg0 != null) {
                    arg0.dismiss();
                }

                GuiManager.getInstance().setImporting(false);
            }
        });
        // With setCancelable(false), back presses and outside taps do not close the dialog, so
        // Cancel is the user's only way out.
        importDialog = builder.setTitle(R.string.import_dialog_title).setCancelable(false).setView(dialogView).create();


        return importDialog;
    }

    @Override
    public void onResume() {
        try {
            if (!importStarted) {
                // The flag is set before the task is built, so if the constructor throws, the
                // exception is logged and no later resume retries it.
                importStarted = true;
                importTask = new ImportVideosFilesTask(progressLoader, importDialog);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        super.onResume();

    }
}
