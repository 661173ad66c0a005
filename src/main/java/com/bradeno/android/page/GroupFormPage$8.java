package com.bradeno.android.page;

import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.R;
import com.bradeno.android.api.ApiErrorHandler;

/**
 * Update error handler, the same as GroupFormPage$10. A duplicate-name message shows a dialog,
 * another error with a message shows it as a toast, and the page stays open for another try.
 */
final class GroupFormPage$8 extends ApiErrorHandler {
    final GroupFormPage page;

    GroupFormPage$8(GroupFormPage page) {
        super();
        this.page = page;
    }

    @Override
    public final void call(Throwable th) {
        page.progressDialog.dismiss();
        int statusCode = statusCodeOf(th);
        if (this.errorMessage.contains("Duplicated group name")) {
            new MaterialDialog.Builder(page)
                    .content(R.string.duplicated_group_name)
                    .show();
        } else if (errorMessageIds.containsKey(statusCode)) {
            Toast.makeText(page, errorMessageIds.get(statusCode), Toast.LENGTH_LONG).show();
        }
    }
}
