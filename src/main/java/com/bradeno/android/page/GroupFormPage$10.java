package com.bradeno.android.page;

import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.R;
import com.bradeno.android.api.ApiErrorHandler;

/**
 * Creation error handler. It dismisses the progress dialog; a duplicate-name error shows a
 * dialog, and another error with a message shows it as a toast.
 */
final class GroupFormPage$10 extends ApiErrorHandler {
    final GroupFormPage page;

    GroupFormPage$10(GroupFormPage page) {
        super();
        this.page = page;
    }

    @Override
    public final void call(Throwable th) {
        page.progressDialog.dismiss();
        int statusCode = statusCodeOf(th);
        if (this.errorMessage.contains("Duplicated group name")) {
            new MaterialDialog.Builder(page).content(R.string.duplicated_group_name).show();
        } else if (errorMessageIds.containsKey(statusCode)) {
            Toast.makeText(page, errorMessageIds.get(statusCode), Toast.LENGTH_LONG).show();
        }
    }
}
