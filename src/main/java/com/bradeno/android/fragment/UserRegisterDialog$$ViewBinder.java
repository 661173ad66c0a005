/*
 * Connects a UserRegisterDialog to its inflated layout. bind looks up the e-mail, password and
 * confirm-password fields by id, throwing if one is missing, and casts each into the matching
 * field, while unbind sets the three fields back to null.
 */
package com.bradeno.android.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.bradeno.android.R;

public class UserRegisterDialog$$ViewBinder<T extends UserRegisterDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.mr_email, "field 'emailField'");
    target.emailField = finder.castView(view, R.id.mr_email, "field 'emailField'");
    view = finder.findRequiredView(source, R.id.mr_password, "field 'passwordField'");
    target.passwordField = finder.castView(view, R.id.mr_password, "field 'passwordField'");
    view = finder.findRequiredView(source, R.id.mr_confirm_password, "field 'confirmPasswordField'");
    target.confirmPasswordField = finder.castView(view, R.id.mr_confirm_password, "field 'confirmPasswordField'");
  }

  @Override public void unbind(T target) {
    target.emailField = null;
    target.passwordField = null;
    target.confirmPasswordField = null;
  }
}
