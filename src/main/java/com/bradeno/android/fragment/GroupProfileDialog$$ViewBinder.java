/*
 * Connects a GroupProfileDialog's view fields and click handlers to its inflated layout, and
 * clears those fields again. bind looks up each id in source, casts the view to the field's type
 * and assigns it. It then attaches debouncing click listeners that forward to the dialog's
 * handlers. Each quoted description names the field or method in any lookup or cast error. unbind
 * nulls only the fields.
 */
package com.bradeno.android.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.bradeno.android.R;

public class GroupProfileDialog$$ViewBinder<T extends GroupProfileDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.group_thumbnail, "field 'thumbnailView'");
    target.thumbnailView = finder.castView(view, R.id.group_thumbnail, "field 'thumbnailView'");
    view = finder.findRequiredView(source, R.id.group_name, "field 'nameView'");
    target.nameView = finder.castView(view, R.id.group_name, "field 'nameView'");
    view = finder.findRequiredView(source, R.id.group_description_wrapper, "field 'descriptionWrapper'");
    // descriptionWrapper is typed as a plain View, so it is assigned without a cast.
    target.descriptionWrapper = view;
    view = finder.findRequiredView(source, R.id.group_description, "field 'descriptionView'");
    target.descriptionView = finder.castView(view, R.id.group_description, "field 'descriptionView'");
    view = finder.findRequiredView(source, R.id.group_container, "field 'mLayoutContainer'");
    target.mLayoutContainer = finder.castView(view, R.id.group_container, "field 'mLayoutContainer'");
    view = finder.findRequiredView(source, R.id.group_mods_wrapper, "field 'modsWrapperView'");
    target.modsWrapperView = finder.castView(view, R.id.group_mods_wrapper, "field 'modsWrapperView'");
    view = finder.findRequiredView(source, R.id.group_mods_list, "field 'modsListView'");
    target.modsListView = finder.castView(view, R.id.group_mods_list, "field 'modsListView'");
    view = finder.findRequiredView(source, R.id.progressBar1, "field 'mRotateLoading'");
    target.mRotateLoading = finder.castView(view, R.id.progressBar1, "field 'mRotateLoading'");
    // The root layout and the join button share one onClick handler, which tells them apart by
    // view id.
    view = finder.findRequiredView(source, R.id.fragment_group_profile, "method 'onClick'");
    // The debouncing listener drops a click that arrives while an earlier one is still being
    // handled, so a double tap does not run the handler twice.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View clickedView
      ) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.group_join_btn, "method 'onClick'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View clickedView
      ) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.report_button, "method 'onClickReportButton'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View clickedView
      ) {
        // The report handler takes no argument, so the clicked view is not passed on.
        target.onClickReportButton();
      }
    });
  }

  /**
   * Only the fields are cleared, and the click listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.thumbnailView = null;
    target.nameView = null;
    target.descriptionWrapper = null;
    target.descriptionView = null;
    target.mLayoutContainer = null;
    target.modsWrapperView = null;
    target.modsListView = null;
    target.mRotateLoading = null;
  }
}
