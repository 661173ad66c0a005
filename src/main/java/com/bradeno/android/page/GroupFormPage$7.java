package com.bradeno.android.page;

import com.bradeno.android.item.Group;

import rx.functions.Action1;

/**
 * Update success handler. It dismisses the dialog, saves the group to the local channel table and
 * closes the page.
 */
final class GroupFormPage$7 implements Action1 {
    final GroupFormPage page;

    GroupFormPage$7(GroupFormPage page) {
        this.page = page;
    }

    @Override
    public final void call(Object obj) {
        Group group = (Group) obj;
        page.progressDialog.dismiss();
        page.sendGroupUpdate(group);
        page.finish();
    }
}
