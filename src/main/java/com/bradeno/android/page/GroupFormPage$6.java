package com.bradeno.android.page;

import rx.functions.Action1;

/**
 * Second handler of the load request. It dismisses the dialog and closes the page, leaving nothing
 * to edit.
 */
final class GroupFormPage$6 implements Action1 {
    final GroupFormPage page;

    GroupFormPage$6(GroupFormPage page) {
        this.page = page;
    }

    @Override
    public final void call(Object obj) {
        page.progressDialog.dismiss();
        page.finish();
    }
}
