package com.bradeno.android.page;

/**
 * Sync completion; the dialog is closed before onLoginSuccess finishes the page.
 */
final class LoginDoneAction implements c.c.a_2 {
    private FirstPage firstPage;

    LoginDoneAction(FirstPage firstPage) {
        this.firstPage = firstPage;
    }

    @Override
    public void a() {
        firstPage.progressDialog.dismiss();
        firstPage.onLoginSuccess();
    }
}
