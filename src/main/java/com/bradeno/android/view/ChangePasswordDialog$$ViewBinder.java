/*
 * Binds the three password fields of a ChangePasswordDialog to the views with matching ids under
 * the given source, and clears them again on unbind.
 */
package com.bradeno.android.view;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.bradeno.android.R;

public class ChangePasswordDialog$$ViewBinder<T extends ChangePasswordDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, so each field is set only if its view exists;
    // the string names the field in that error.
    view = finder.findRequiredView(source, R.id.changepassword_current, "field 'currentPasswordField'");
    target.currentPasswordField = finder.castView(view, R.id.changepassword_current, "field 'currentPasswordField'");
    view = finder.findRequiredView(source, R.id.changepassword_new, "field 'newPasswordField'");
    target.newPasswordField = finder.castView(view, R.id.changepassword_new, "field 'newPasswordField'");
    view = finder.findRequiredView(source, R.id.changepassword_confirm, "field 'confirmPasswordField'");
    target.confirmPasswordField = finder.castView(view, R.id.changepassword_confirm, "field 'confirmPasswordField'");
  }

  /**
   * Nulls each bound field so the dialog no longer holds references to the views.
   */
  @Override public void unbind(T target) {
    target.currentPasswordField = null;
    target.newPasswordField = null;
    target.confirmPasswordField = null;
  }
}
