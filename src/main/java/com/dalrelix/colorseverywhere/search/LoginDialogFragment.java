package com.dalrelix.colorseverywhere.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager2;

/**
 * Hosts a WebView supplied through setWebView. The view is moved into the dialog, not created
 * here.
 */
public class LoginDialogFragment extends DialogFragment {

    public static String CODE_0 = "0";
    public static String CODE_1 = "1";
    public static String CODE_2 = "2";
    public static String CODE_3 = "3";
    private WebView webView;
    private RelativeLayout loginLayout;

    public static LoginDialogFragment newInstance() {
        return new LoginDialogFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.login_fragment, null);
        attachWebView(view);
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(getActivity());
        alert_dialog.setView(view);
        return alert_dialog.create();
    }

    // Moves the web view from its previous parent into the dialog layout
    private void attachWebView(View loginView) {
        loginLayout = loginView.findViewById(R.id.login_layout);
        // A view can have only one parent, so the old parent is emptied before addView. The cast
        // requires that parent to be a RelativeLayout.
        // After the fragment is recreated no web view has been supplied, so there is nothing to move.
        if (webView == null) return;
        RelativeLayout parent = (RelativeLayout) webView.getParent();
        if (parent != null) parent.removeAllViews();
        loginLayout.addView(webView);
    }

    public void clearWebView() {
        loginLayout.removeAllViews();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Detaching here lets the same WebView be attached to a later dialog.
        loginLayout.removeAllViews();
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        loginLayout.removeAllViews();
        // Cancelling also stops the playlist list's refresh indicator.
        PlaylistManager2.getInstance().getAdapter().setHeaderRefreshing(false);
        super.onCancel(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }
}
