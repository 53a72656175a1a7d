/*
 * Builds the progress dialog shown while a request runs: an indeterminate spinner with the given
 * message.
 */
package com.syrarel.wi.support.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

    /** A spinner with the message, for the time a request runs; the caller shows and cancels it. */
    public static Dialog getRequestDialogForBlack(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setIndeterminate(true);
        // Taps outside the dialog leave it up, but cancelable is left at its default, so the back
        // key can still close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
