package com.bradeno.android.page;

import com.squareup.picasso.Picasso;
import com.bradeno.android.R;
import com.bradeno.android.image.ImageUrls;
import com.bradeno.android.item.Group;

import rx.functions.Action1;

/**
 * Fills the form from the loaded group. originalType keeps the server type so validateForm knows
 * whether a private group already had a password.
 */
final class GroupFormPage$5 implements Action1 {
    final GroupFormPage page;

    GroupFormPage$5(GroupFormPage page) {
        this.page = page;
    }

    @Override
    public final void call(Object obj) {

        Group group = (Group) obj;
        page.nameField.setText(group.name);
        page.descField.setText(group.description);
        page.type = group.type;
        page.originalType = page.type;

        // setSelection may call the spinner's listener at once (as under Robolectric), which
        // sets page.type, so the loaded type is read from the group.
        page.typeSpinner.setSelection(0);
        if (group.type.equals(GroupFormPage.typeValues[1])) {
            page.typeSpinner.setSelection(1);
            page.passwordField.setHint(R.string.new_password);
        }

        if (group.location != null) {
            // The location array holds longitude first, then latitude.
            page.longitude = group.location[0];
            page.latitude = group.location[1];
            page.locationCheckBox.setChecked(true);
            page.showLocationOnMap();
        }

        String thumbnailUrl = ImageUrls.buildUrlFromResource(group.imageId, R.dimen.profile_thumbnail);
        Picasso.with(page.getApplicationContext()).load(thumbnailUrl)
                .transform(page.thumbnailTransform).placeholder(R.drawable.placeholder_group)
                .into(page.thumbnailView, null);

        page.progressDialog.dismiss();
    }
}
