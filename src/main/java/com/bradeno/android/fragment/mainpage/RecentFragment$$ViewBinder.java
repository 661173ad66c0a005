/*
 * Copies the tab layout and view pager out of an inflated RecentFragment layout into the
 * fragment's fields, and clears both fields again on unbind.
 */
package com.bradeno.android.fragment.mainpage;

import android.view.View;

import butterknife.ButterKnife;

import com.bradeno.android.R;

public class RecentFragment$$ViewBinder<T extends RecentFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field in the error ButterKnife raises when the id is absent
    // from the layout.
    view = finder.findRequiredView(source, R.id.all_group_tab_layout, "field 'allGroupTabLayout'");
    target.allGroupTabLayout = finder.castView(view, R.id.all_group_tab_layout, "field 'allGroupTabLayout'");
    view = finder.findRequiredView(source, R.id.all_group_view_pager, "field 'allGroupViewPager'");
    target.allGroupViewPager = finder.castView(view, R.id.all_group_view_pager, "field 'allGroupViewPager'");
  }

  @Override public void unbind(T target) {
    target.allGroupTabLayout = null;
    target.allGroupViewPager = null;
  }
}
