package com.velnevik.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velnevik.R;

/**
 * Process-wide owner of the one loading dialog, plus helpers for alert and confirm dialogs.
 * It is not a Dialog itself: setOnCancelListener returns this, so callers can chain
 * setOnCancelListener(..).showProgressDialog(..). All calls are made on the UI thread.
 */
public class JQCustomDialog {
    private static JQCustomDialog inst;

    private ProgressDialog progressDialog;

    private DialogInterface.OnCancelListener onCancelListener;

    private JQCustomDialog() {
    }

    public static synchronized JQCustomDialog getInst() {
        if (inst == null) {
            inst = new JQCustomDialog();
        }
        return inst;
    }

    /**
     * The listener is shared: it replaces the one set by an earlier request. It applies to the
     * dialog now showing (some callers set it after showProgressDialog) and to later ones, until
     * cancelProgressDialog clears it.
     */
    public JQCustomDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.onCancelListener = listener;
        if (progressDialog != null) {
            progressDialog.setOnCancelListener(listener);
        }
        return this;
    }

    /**
     * Replaces any loading dialog still showing. A null msg shows the default loading text. The
     * dialog can be cancelled with the back key, which calls the current cancel listener.
     */
    public void showProgressDialog(Context context, String msg) {
        dismissProgressDialog();
        if (isFinishing(context)) {
            return;
        }
        if (msg == null) {
            msg = context.getString(R.string.loading_please_waiting);
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(onCancelListener);
        progressDialog.show();
    }

    /**
     * Safe to call when no dialog is showing or its activity is already gone. The cancel
     * listener is cleared so it cannot fire for a finished request.
     */
    public void cancelProgressDialog() {
        dismissProgressDialog();
        onCancelListener = null;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The window was already detached together with its activity.
            }
            progressDialog = null;
        }
    }

    /**
     * One positive button. iconId 0 shows no icon; listener may be null.
     */
    public void showAlertDialog(Context context, String title, String msg, String button, int iconId,
            DialogInterface.OnClickListener listener) {
        if (isFinishing(context)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(button, listener);
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        builder.show();
    }

    /**
     * Both buttons call the same listener; it tells them apart by which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). iconId 0 shows no icon.
     */
    public void showConfirmDialog(Context context, String title, String msg, String positive, String negative,
            int iconId, DialogInterface.OnClickListener listener) {
        if (isFinishing(context)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener);
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        builder.show();
    }

    /**
     * Asks before an update download. Null button texts fall back to OK / Cancel. The dialog is
     * not cancelable, so one of the two listeners always runs (either may be null).
     */
    public void showUpdateConfirmDialog(Context context, String msg, String okText, String cancelText,
            DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        if (isFinishing(context)) {
            return;
        }
        if (okText == null) {
            okText = context.getString(R.string.ok);
        }
        if (cancelText == null) {
            cancelText = context.getString(R.string.cancel);
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.prompt)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(okText, onOk)
                .setNegativeButton(cancelText, onCancel)
                .show();
    }

    /**
     * A dialog cannot be attached to a finishing activity (BadTokenException).
     */
    private static boolean isFinishing(Context context) {
        return context instanceof Activity && ((Activity) context).isFinishing();
    }
}
