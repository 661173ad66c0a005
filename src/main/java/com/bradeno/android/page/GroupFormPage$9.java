package com.bradeno.android.page;

import android.content.Intent;

import com.bradeno.android.item.Group;

import rx.functions.Action1;

/**
 * After creation the group is saved locally and its TalkPage opens with the new id as channel_id.
 * The form then finishes, so Back does not return to it.
 */
final class GroupFormPage$9 implements Action1 {
    final GroupFormPage page;

    GroupFormPage$9(GroupFormPage page) {
        this.page = page;
    }

    @Override
    public final void call(Object obj) {
        Group group = (Group) obj;
        page.progressDialog.dismiss();
        page.sendGroupUpdate(group);

        Intent intent = new Intent(page, TalkPage.class);
        intent.putExtra("channel_id", group.id);
        page.startActivity(intent);

        page.finish();
    }
}
