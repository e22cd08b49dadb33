/*
 * Builds and shows AlertDialogs with the app's fixed texts and buttons; each method creates and
 * shows its dialog at once and returns nothing, so callers react only through the listeners they
 * pass.
 */
package com.zalrato.common.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalrato.parents.R;

/** The app's standard dialogs. */
public class DEWindowHelper {

    public static void showDialogUnexpectedError(Activity activity, Exception e) {
        // Skips the dialog when there is no Activity or it is finishing; the exception itself is
        // not shown, only the generic message.
        if (activity == null || activity.isFinishing())
            return;
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.msg_err_unknown))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Not cancelable, so the dialog closes only through its OK button; a null listener just
     * dismisses it.
     */
    public static void showDialogAlert(Context context, String message, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, ok)
                .show();
    }

    /**
     * Timeout and network dialogs are not cancelable, so back or an outside tap cannot close them
     * and one of the two buttons decides what happens next.
     */
    public static void showDialogTimeout(Context context, DialogInterface.OnClickListener retry, DialogInterface.OnClickListener giveUp) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.msg_err_timeout)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, retry)
                .setNegativeButton(R.string.cancel, giveUp)
                .show();
    }

    public static void showDialogNoInternet(Activity activity, DialogInterface.OnClickListener retry, DialogInterface.OnClickListener cancel) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_err_network)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, retry)
                .setNegativeButton(R.string.cancel, cancel)
                .show();
    }

    /**
     * Unlike the others this dialog is cancelable, so it can close without calling either
     * listener.
     */
    public static void showDialogConfirm(Context context, String question, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(context)
                .setMessage(question)
                .setPositiveButton(R.string.yes, yes)
                .setNegativeButton(R.string.no, no)
                .show();
    }
}
