/*
 * Connects a GroupFormPage's layout views to its fields and its event methods. bind looks up each
 * view by id in source through the finder, casts it to the field's type and attaches listeners
 * that pass clicks and check changes back to the page. unbind then nulls the same nine fields so
 * the page no longer holds the views. The accept button gets a listener but no field, so unbind
 * has nothing to clear for it.
 */
package com.bradeno.android.page;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradeno.android.R;

public class GroupFormPage$$ViewBinder<T extends GroupFormPage> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted description names the field in the error that findRequiredView raises when the id
    // is missing from the layout.
    view = finder.findRequiredView(source, R.id.groupform_name, "field 'nameField'");
    target.nameField = finder.castView(view, R.id.groupform_name, "field 'nameField'");
    view = finder.findRequiredView(source, R.id.groupform_description, "field 'descField'");
    target.descField = finder.castView(view, R.id.groupform_description, "field 'descField'");
    view = finder.findRequiredView(source, R.id.groupform_thumbnail, "field 'thumbnailView' and method 'onThumbnailClick'");
    target.thumbnailView = finder.castView(view, R.id.groupform_thumbnail, "field 'thumbnailView'");
    // The debouncing listener drops a click that follows another too quickly, so a double tap
    // opens the photo-source dialog only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // castParam casts the clicked view to ImageView to match onThumbnailClick's parameter; the
        // name and index arguments only label the error if that cast fails.
        target.onThumbnailClick(
          finder.<ImageView>castParam(p0, "doClick", 0, "onThumbnailClick", 0)
        );
      }
    });
    view = finder.findRequiredView(source, R.id.groupform_type, "field 'typeSpinner'");
    target.typeSpinner = finder.castView(view, R.id.groupform_type, "field 'typeSpinner'");
    view = finder.findRequiredView(source, R.id.groupform_type_password_wrapper, "field 'typePasswordWrapper'");
    // The wrapper is bound as a plain View, so no cast is needed.
    target.typePasswordWrapper = view;
    view = finder.findRequiredView(source, R.id.groupform_password, "field 'passwordField'");
    target.passwordField = finder.castView(view, R.id.groupform_password, "field 'passwordField'");
    view = finder.findRequiredView(source, R.id.groupform_confirm_password, "field 'confirmPasswordField'");
    target.confirmPasswordField = finder.castView(view, R.id.groupform_confirm_password, "field 'confirmPasswordField'");
    view = finder.findRequiredView(source, R.id.groupform_location, "field 'locationCheckBox' and method 'onLocationCheckedChanged'");
    target.locationCheckBox = finder.castView(view, R.id.groupform_location, "field 'locationCheckBox'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        // The new checked state is dropped. onLocationCheckedChanged reads isChecked from the view
        // itself.
        @Override public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.onLocationCheckedChanged(
            finder.<CheckBox>castParam(p0, "onCheckedChanged", 0, "onLocationCheckedChanged", 0)
          );
        }
      });
    view = finder.findRequiredView(source, R.id.map_wrapper, "field 'mapWrapper'");
    target.mapWrapper = view;
    view = finder.findRequiredView(source, R.id.groupform_accept, "method 'onAcceptClick'");
    // onAcceptClick takes a View, so the click's view is passed through uncast, and debouncing
    // keeps two quick taps from both calling submitForm.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAcceptClick(
          p0
        );
      }
    });
  }

  /**
   * Only the fields are cleared; the listeners set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.nameField = null;
    target.descField = null;
    target.thumbnailView = null;
    target.typeSpinner = null;
    target.typePasswordWrapper = null;
    target.passwordField = null;
    target.confirmPasswordField = null;
    target.locationCheckBox = null;
    target.mapWrapper = null;
  }
}
