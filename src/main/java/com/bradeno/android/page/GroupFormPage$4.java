package com.bradeno.android.page;

import android.content.DialogInterface;

/**
 * Cancelling the loading dialog closes the page, since there is no group to edit.
 */
final class GroupFormPage$4 implements DialogInterface.OnCancelListener {
    final GroupFormPage page;

    GroupFormPage$4(GroupFormPage page) {
        this.page = page;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        page.finish();
    }
}
