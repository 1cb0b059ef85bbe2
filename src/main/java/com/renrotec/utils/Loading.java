/*
 * Keeps at most one non-cancelable, indeterminate progress dialog in a static field; show replaces
 * any open one, and hide cancels it and clears the field, so extra hide calls do nothing.
 */
package com.renrotec.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class Loading {
    private static ProgressDialog progressDialog = null;

    public static void hide() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    public static void show(Context context) {
        show(context, "正在加载...");
    }

    public static void show(Context context, String tips) {
        // Closes a dialog already shown first, so hide() always reaches the one left open.
        hide();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(tips);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
