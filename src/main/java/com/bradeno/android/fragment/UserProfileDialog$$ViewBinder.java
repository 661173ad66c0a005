/*
 * Connects a UserProfileDialog to its inflated layout. bind looks up each view by id, stores eight
 * of them in the dialog's fields and routes clicks on four others to its handlers, while unbind
 * clears those fields again.
 */
package com.bradeno.android.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradeno.android.R;

public class UserProfileDialog$$ViewBinder<T extends UserProfileDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws an exception naming the field when the layout lacks the id, and
    // castView converts the view to the field's declared type.
    view = finder.findRequiredView(source, R.id.user_thumbnail, "field 'thumbnailView'");
    target.thumbnailView = finder.castView(view, R.id.user_thumbnail, "field 'thumbnailView'");
    view = finder.findRequiredView(source, R.id.user_name, "field 'nameView'");
    target.nameView = finder.castView(view, R.id.user_name, "field 'nameView'");
    view = finder.findRequiredView(source, R.id.user_gender_age, "field 'genderAgeBadge'");
    target.genderAgeBadge = finder.castView(view, R.id.user_gender_age, "field 'genderAgeBadge'");
    view = finder.findRequiredView(source, R.id.user_status, "field 'statusView'");
    target.statusView = finder.castView(view, R.id.user_status, "field 'statusView'");
    view = finder.findRequiredView(source, R.id.user_top_right_wrapper, "field 'topRightWrapper'");
    // Both wrapper fields are plain Views, so no cast is needed.
    target.topRightWrapper = view;
    view = finder.findRequiredView(source, R.id.user_button_wrapper, "field 'buttonWrapper'");
    target.buttonWrapper = view;
    view = finder.findRequiredView(source, R.id.progressBar1, "field 'mRotateLoading'");
    target.mRotateLoading = finder.castView(view, R.id.progressBar1, "field 'mRotateLoading'");
    view = finder.findRequiredView(source, R.id.user_container, "field 'mLinearContainer'");
    target.mLinearContainer = finder.castView(view, R.id.user_container, "field 'mLinearContainer'");
    // The root, free-call and talk views share one handler, which tells them apart by the clicked
    // view's id.
    view = finder.findRequiredView(source, R.id.fragment_user_profile, "method 'onClick'");
    // DebouncingOnClickListener drops taps that arrive in rapid succession, so a double tap runs
    // the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.user_freecall_btn, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.user_talk_btn, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The report handler takes no argument, so the view is not passed on.
    view = finder.findRequiredView(source, R.id.report_button, "method 'onClickReportButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClickReportButton();
      }
    });
  }

  /**
   * Only field references are cleared; the click listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.thumbnailView = null;
    target.nameView = null;
    target.genderAgeBadge = null;
    target.statusView = null;
    target.topRightWrapper = null;
    target.buttonWrapper = null;
    target.mRotateLoading = null;
    target.mLinearContainer = null;
  }
}
