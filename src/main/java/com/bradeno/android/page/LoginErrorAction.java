package com.bradeno.android.page;

import com.bradeno.android.api.ApiErrorHandler;

/**
 * Failure path for the post-login sync; like the login handler, it resets app state and calls
 * unsubscribe() on the stored subscription.
 */
final class LoginErrorAction extends ApiErrorHandler {
    final FirstPage activity;

    LoginErrorAction(FirstPage firstPage) {
        this.activity = firstPage;
    }

    @Override
    public final void call(Throwable t) {
        activity.app.clearUserData();
        activity.loginSubscription.unsubscribe();

        if (BasePage.currentPage.equals(FirstPage.TAG)) {
            activity.progressDialog.dismiss();
            int statusCode = statusCodeOf(t);
            // Only 500 and 1 produce a toast, posted to the UI thread. Any other status just
            // closes the dialog.
            switch (statusCode) {
                case 500:
                case 1:
                    activity.runOnUiThread(new ErrorToast(this, statusCode));
            }
        }
    }
}
