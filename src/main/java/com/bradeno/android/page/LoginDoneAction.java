/*
 * Runs when the merged post-login sync completes: it dismisses FirstPage's progress dialog and
 * then calls onLoginSuccess.
 */
package com.bradeno.android.page;

final class LoginDoneAction implements rx.functions.Action0 {
    private FirstPage firstPage;

    LoginDoneAction(FirstPage firstPage) {
        this.firstPage = firstPage;
    }

    @Override
    public void call() {
        firstPage.progressDialog.dismiss();
        firstPage.onLoginSuccess();
    }
}
