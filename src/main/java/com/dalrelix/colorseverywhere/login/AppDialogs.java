/*
 * Static helpers that build and show the app's AlertDialogs, each on the UI thread from the
 * calling activity or from GuiManager's current activity. Several dialogs check a PreferenceStore
 * flag first. Their "don't show again" button sets that flag to true, so every later call returns
 * without showing anything. The confirm and import dialogs report the user's choice through
 * BooleanCallback before dismissing. The two sleep-timer dialogs share one layout: they copy
 * CircularSeekBar progress into a text view and pass that text to SleepTimer.startTimer when Set
 * is pressed.
 */
package com.dalrelix.colorseverywhere.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.model.SleepTimer;
import com.dalrelix.colorseverywhere.util.AppUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.view.CircularSeekBar;

public class AppDialogs {
    /**
     * Shows only while the flag is unset and AppUtils reports a Galaxy S8 or a tablet. The S8
     * check runs first, so a device matching both gets the power-saving text. Any exception from
     * building or showing the dialog is logged rather than thrown to the caller.
     */
    public static void showPowerSaveModeDialog(Activity activity) {
        try {
            if (!PreferenceStore.getInstance().getBooleanWithDefault("POWER_SAVE_MODE_DONT_SHOW_AGAIN", false)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setIcon(R.drawable.ic_launcher);
                if (AppUtils.isGalaxyS8()) {
                    dialog.setTitle(R.string.dialog_power_saving_mode_title);
                    dialog.setMessage(R.string.dialog_power_saving_mode_discription);
                } else if (AppUtils.isTabletDevice()) {
                    dialog.setTitle(R.string.dialog_use_alternative_player_mode_title);
                    dialog.setMessage(R.string.dialog_use_alternative_player_mode_description);
                } else {
                    // Returning before any button is attached means other devices never see the
                    // dialog, and the flag stays unset for them.
                    return;
                }
                dialog.setNeutralButton(R.string.button_dont_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Storing true makes the preference check above skip the dialog on every
                        // later call.
                        PreferenceStore.getInstance().putBoolean2("POWER_SAVE_MODE_DONT_SHOW_AGAIN", true);
                        dialog.dismiss();
                    }
                });
                dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
            ErrorLogger.logThrowable(e);
        }
    }


    /**
     * Uses the same pattern as the power-save dialog, but with the caller's title and message
     * under one fixed key. Choosing "don't show again" on any init alert therefore suppresses all
     * later init alerts, whatever their text.
     */
    public static void showInitAlertDialog(final Activity activity, String title, String message) {
        try {
            if (!PreferenceStore.getInstance().getBooleanWithDefault("init_alert_dont_show", false)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setIcon(R.drawable.ic_launcher);
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setNeutralButton(R.string.button_dont_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceStore.getInstance().putBoolean2("init_alert_dont_show", true);
                        dialog.dismiss();
                    }
                });
                dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
            ErrorLogger.logThrowable(e);
        }
    }

    /**
     * Built on GuiManager's current activity, so that activity must be set. The callback must be
     * non-null: it receives false for Cancel and true for OK. Dismissing with Back or an outside
     * tap cancels the dialog without invoking either button listener, so the callback is not
     * called at all in that case.
     */
    public static void showConfirmDialog(int titleText, int messageText, final BooleanCallback callback) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(GuiManager.getInstance().getActivity());
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.setTitle(titleText);
        dialog.setMessage(messageText);
        dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(false);
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The passed activity supplies the app version and the inflater, while the dialog itself is
     * built on GuiManager's activity.
     */
    public static void showAboutDialog(Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(GuiManager.getInstance().getActivity());
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.setTitle(R.string.dialog_about_title);

        String appVersion = AppUtils.getAppVersion(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.about_layout, null);
        TextView whatNewTitle = dialogView.findViewById(R.id.about_whats_new_title);
        // ORing the underline flag into the current paint flags keeps any flags the layout already
        // set.
        whatNewTitle.setPaintFlags(whatNewTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView versionText = dialogView.findViewById(R.id.about_version_text);
        // The text is assembled as: store URL, blank line, the layout's own text plus a space and
        // the version, blank line, a "What's new:" label, then the about_what_new_text resource.
        // For example, with layout text "Version" and app version "2.1", the middle line reads
        // "Version 2.1". The view is freshly inflated on each call, so that prefix never
        // accumulates.
        versionText.setText(ServerManager.getInstance().getStoreUrl() + System.getProperty("line.separator") + System.getProperty("line.separator")
                + versionText.getText() + " " + appVersion + System.getProperty("line.separator")
                + System.getProperty("line.separator") + "What's new:" + System.getProperty("line.separator")
                + GuiManager.getInstance().getActivity().getString(R.string.about_what_new_text));
        dialog.setView(dialogView);
        dialog.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Takes any Context instead of an Activity and gives the window an overlay type so it can
     * appear outside an activity. It returns the dialog already shown, so the caller can dismiss
     * it later. The overlay types require the draw-over-other-apps permission.
     */
    public static AlertDialog createSleepTimerDialog(Context context) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.sleep_timer_dialog_layout, null);
        final TextView minutesText = dialogView.findViewById(R.id.player_sleep_timer_dialog_minutes_progress);
        dialog.setView(dialogView);
        // The dialog is created before the click listeners are attached so they can capture
        // alertDialog and dismiss it. The layout's own buttons replace the builder's buttons.
        final AlertDialog alertDialog = dialog.create();
        Button cancelButton = dialogView.findViewById(R.id.sleep_timer_cancel_button);
        Button setButton = dialogView.findViewById(R.id.sleep_timer_set_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer receives the label's text, not the int progress; for example, progress
                // 30 is passed as "30".
                SleepTimer.getInstance().startTimer(minutesText.getText().toString());

                alertDialog.dismiss();
            }
        });
        CircularSeekBar seekbar = dialogView.findViewById(R.id.player_sleep_timer_circular_seekbar);
        // Seeds the label with the starting progress, because the listener fires only on later
        // changes.
        minutesText.setText(String.valueOf(seekbar.getProgress()));
        seekbar.setOnSeekBarChangeListener(new CircularSeekBar.SeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                minutesText.setText(String.valueOf(progress));
            }
        });

        // Set custom type for overlapping
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From API 26 onward, TYPE_APPLICATION_OVERLAY is the overlay type apps may use;
            // TYPE_SYSTEM_ALERT serves older versions.
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // Show comes after setType, because the window type is applied when the window is added.
        alertDialog.show();

        return alertDialog;
    }

    /**
     * Activity-bound variant of the same dialog, without an overlay window type.
     */
    public static void showSleepTimerDialog(Activity activity) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.sleep_timer_dialog_layout, null);
        final TextView minutesText = dialogView.findViewById(R.id.player_sleep_timer_dialog_minutes_progress);
        dialog.setView(dialogView);
        final AlertDialog alertDialog = dialog.create();
        Button cancelButton = dialogView.findViewById(R.id.sleep_timer_cancel_button);
        Button setButton = dialogView.findViewById(R.id.sleep_timer_set_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SleepTimer.getInstance().startTimer(minutesText.getText().toString());

                alertDialog.dismiss();
            }
        });
        // Shown before the seek bar is wired. Setting the label afterwards still updates the
        // visible dialog, because it is the same inflated view.
        alertDialog.show();
        CircularSeekBar seekbar = dialogView.findViewById(R.id.player_sleep_timer_circular_seekbar);
        minutesText.setText(String.valueOf(seekbar.getProgress()));
        seekbar.setOnSeekBarChangeListener(new CircularSeekBar.SeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                minutesText.setText(String.valueOf(progress));
            }
        });
    }

    /**
     * Same callback contract as showConfirmDialog (false for Cancel, true for OK, nothing on
     * Back), but built on the given activity with fixed import text.
     */
    public static void showImportDialog(Activity activity, final BooleanCallback callback) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(R.string.import_dialog_title);
        dialog.setMessage(R.string.import_dialog_text);
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(false);
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * With setCancelable(false), Back and outside taps cannot close the dialog; OK is the only
     * exit.
     */
    public static void showFatalErrorDialog(Activity activity, String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Kills the app's own process at once, with no activity finishing or cleanup
                // first.
                Process.killProcess(Process.myPid());
            }
        });
        dialog.show();
    }

    /**
     * Another flag-gated dialog, built on GuiManager's activity with no title or icon.
     */
    public static void showResolutionDialog() {
        if (!PreferenceStore.getInstance().getBooleanWithDefault("RESOLUTION_DONT_SHOW_AGAIN", false)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(GuiManager.getInstance().getActivity());
            dialog.setMessage(R.string.dialog_resolution_discription);
            dialog.setNeutralButton(R.string.button_dont_show_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceStore.getInstance().putBoolean2("RESOLUTION_DONT_SHOW_AGAIN", true);
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Here the neutral button acts as Cancel and the positive button deletes.
     */
    public static void showDeleteAllCachedDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(GuiManager.getInstance().getActivity());
        dialog.setMessage(R.string.dialog_delete_all_cached_videos_content);
        dialog.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // All of these steps run synchronously in the click handler, in order. An
                // analytics event is recorded, progress is shown, cached flags are cleared in
                // PlaylistDatabase, and the playlist view is reopened with an empty string so it
                // reflects the cleared flags. Progress is then hidden.
                AnalyticsManager.instance.eventCustom("delete_all_cached_files");
                GuiManager.getInstance().showProgress();
                PlaylistDatabase.getInstance().clearCachedFlags();
                GuiManager.getInstance().openPlaylist("");
                GuiManager.getInstance().hideProgress();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Package-private, so only code in this package can implement or receive it.
     */
    interface BooleanCallback {
        void onResult(boolean value);
    }
}
