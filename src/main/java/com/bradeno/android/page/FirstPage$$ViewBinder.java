/*
 * Wires the FirstPage layout to the page: bind finds each required view by id, casts four of them
 * into the target's fields, and attaches debounced click listeners that forward header, login-now,
 * login and forgot-password taps to the page's methods. unbind later clears those four fields.
 */
package com.bradeno.android.page;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradeno.android.R;

public class FirstPage$$ViewBinder<T extends FirstPage> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.topViewFlipper, "field 'topViewFlipper'");
    target.topViewFlipper = finder.castView(view, R.id.topViewFlipper, "field 'topViewFlipper'");
    // The header view is used twice: it is stored in headerView and also given a listener, before
    // view is reassigned to the next lookup.
    view = finder.findRequiredView(source, R.id.header, "field 'headerView' and method 'headerButtonClick'");
    target.headerView = finder.castView(view, R.id.header, "field 'headerView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.headerButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.field_email, "field 'emailField'");
    target.emailField = finder.castView(view, R.id.field_email, "field 'emailField'");
    view = finder.findRequiredView(source, R.id.field_password, "field 'passwordField'");
    target.passwordField = finder.castView(view, R.id.field_password, "field 'passwordField'");
    // The three buttons are not kept as fields; only their click listeners hold a reference to the
    // target.
    view = finder.findRequiredView(source, R.id.login_now_button, "method 'onLoginNowClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onLoginNowClick();
      }
    });
    view = finder.findRequiredView(source, R.id.login_button, "method 'loginButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.loginButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.forgot_password, "method 'forgotPasswordButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.forgotPasswordButtonClick();
      }
    });
  }

  /**
   * Only the field references are cleared here; the click listeners set in bind stay on their
   * views.
   */
  @Override public void unbind(T target) {
    target.topViewFlipper = null;
    target.headerView = null;
    target.emailField = null;
    target.passwordField = null;
  }
}
