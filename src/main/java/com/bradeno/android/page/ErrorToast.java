/*
 * Shows a long toast on LoginErrorAction's activity, with the message resource that
 * errorMessageIds maps the stored status code to; LoginErrorAction posts it to the UI thread.
 */
package com.bradeno.android.page;

import android.widget.Toast;

final class ErrorToast implements Runnable {
    private final LoginErrorAction errorAction;
    private final int statusCode;

    ErrorToast(LoginErrorAction errorAction, int statusCode) {
        this.errorAction = errorAction;
        this.statusCode = statusCode;
    }

    @Override
    public final void run() {
        Toast.makeText(errorAction.activity,
                LoginErrorAction.errorMessageIds.get(statusCode), Toast.LENGTH_LONG).show();
    }
}
