/*
 * Shows an alert with the given message and one OK button whose null listener means pressing it
 * only closes the dialog.
 */
package com.evmefen.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class OkAlertDialog {

    public static void showAlertDialog(Context mContext, String message) {
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
