package com.taltalin.lzeezamoduleflux.core.managers;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * Shows error and confirmation dialogs and success snack bars. Call on the main thread.
 */
public class AppErrorsManager {

    private AppErrorsManager() {
    }

    /**
     * One-button dialog; OK only closes it.
     */
    public static void showErrorDialog(Activity activity, String message) {
        showErrorDialog(activity, message, null);
    }

    /**
     * One-button dialog; OK runs the listener. With a listener the dialog can't be cancelled, so
     * the listener always runs.
     */
    public static void showErrorDialog(Activity activity, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(listener == null)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * Yes/no confirmation of the question.
     */
    public static void showSuccessDialog(Activity activity, String question, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(activity)
                .setMessage(question)
                .setPositiveButton(android.R.string.yes, yes)
                .setNegativeButton(android.R.string.no, no)
                .show();
    }

    public static void showSuccessSnack(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
