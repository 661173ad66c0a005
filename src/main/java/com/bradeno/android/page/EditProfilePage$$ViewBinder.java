/*
 * Connects the edit-profile page's layout to that page's fields. bind looks up each view by
 * resource id in source, casts it to the field's type and stores it in target, and makes a
 * thumbnail click call onThumbnailClick. unbind drops those references again. Every lookup is
 * required, so bind must run after the layout has been set.
 */
package com.bradeno.android.page;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradeno.android.R;

public class EditProfilePage$$ViewBinder<T extends EditProfilePage> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The thumbnail is looked up once and serves both the field and the click handler. The quoted
    // text names both, for the error raised when the id is missing from the layout.
    view = finder.findRequiredView(source, R.id.editprofile_thumbnail, "field 'thumbnail' and method 'onThumbnailClick'");
    target.thumbnail = finder.castView(view, R.id.editprofile_thumbnail, "field 'thumbnail'");
    // A debouncing listener drops a click that comes right after another, so a double tap opens
    // only one chooser dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onThumbnailClick();
      }
    });
    target.statusField = finder.castView(finder.findRequiredView(source, R.id.editprofile_status, "field 'statusField'"), R.id.editprofile_status, "field 'statusField'");
    target.firstNameField = finder.castView(finder.findRequiredView(source, R.id.editprofile_first_name, "field 'firstNameField'"), R.id.editprofile_first_name, "field 'firstNameField'");
    target.lastNameField = finder.castView(finder.findRequiredView(source, R.id.editprofile_last_name, "field 'lastNameField'"), R.id.editprofile_last_name, "field 'lastNameField'");
    target.telNumberField = finder.castView(finder.findRequiredView(source, R.id.editprofile_tel_number, "field 'telNumberField'"), R.id.editprofile_tel_number, "field 'telNumberField'");
    target.genderSpinner = finder.castView(finder.findRequiredView(source, R.id.editprofile_gender, "field 'genderSpinner'"), R.id.editprofile_gender, "field 'genderSpinner'");
    target.birthDateView = finder.castView(finder.findRequiredView(source, R.id.editprofile_birth_date, "field 'birthDateView'"), R.id.editprofile_birth_date, "field 'birthDateView'");
    target.clearBirthDateView = finder.castView(finder.findRequiredView(source, R.id.editprofile_clear_birth_date, "field 'clearBirthDateView'"), R.id.editprofile_clear_birth_date, "field 'clearBirthDateView'");
    // emailWrapper is stored as a plain View, so no cast is needed.
    target.emailWrapper = finder.findRequiredView(source, R.id.editprofile_email_wrapper, "field 'emailWrapper'");
    target.email = finder.castView(finder.findRequiredView(source, R.id.editprofile_email, "field 'email'"), R.id.editprofile_email, "field 'email'");
  }

  /**
   * Only the field references are cleared; the click listener set in bind stays on the thumbnail
   * view.
   */
  @Override public void unbind(T target) {
    target.thumbnail = null;
    target.statusField = null;
    target.firstNameField = null;
    target.lastNameField = null;
    target.telNumberField = null;
    target.genderSpinner = null;
    target.birthDateView = null;
    target.clearBirthDateView = null;
    target.emailWrapper = null;
    target.email = null;
  }
}
