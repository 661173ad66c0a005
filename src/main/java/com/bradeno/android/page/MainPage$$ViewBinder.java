/*
 * Binds MainPage's views for ButterKnife: bind looks up three required views in the source, casts
 * each one and stores it in the matching field, then wires the create-group button to
 * onFabCreateGroupClick. unbind clears only the three fields; the click listener stays on the
 * button.
 */
package com.bradeno.android.page;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradeno.android.R;

public class MainPage$$ViewBinder<T extends MainPage> implements ButterKnife.ViewBinder<T> {
	public void bind(ButterKnife.Finder finder, final T target, Object source) {
		// findRequiredView fails when the id is absent from the source, and the string names the
		// field in that error.
		target.mViewPager = (ViewPager) finder.castView((android.view.View) finder.findRequiredView(source, R.id.mainpage_pager, "field 'mViewPager'"), R.id.mainpage_pager, "field 'mViewPager'");
		target.mTabLayout = (TabLayout) finder.castView((android.view.View) finder.findRequiredView(source, R.id.mainpage_tab_layout, "field 'mTabLayout'"), R.id.mainpage_tab_layout, "field 'mTabLayout'");
		target.mToolbar = (Toolbar) finder.castView((android.view.View) finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'"), R.id.toolbar, "field 'mToolbar'");
		View view = (android.view.View) finder.findRequiredView(source, R.id.fab_action_create_new_group, "method 'onFabCreateGroupClick'");
		// The debouncing listener drops repeat clicks that arrive in quick succession and only
		// then calls doClick.
		view.setOnClickListener(new DebouncingOnClickListener() {
			public void doClick(android.view.View p0) {
				target.onFabCreateGroupClick(p0);
			}
		});
	}

	public void unbind(T target) {
		target.mViewPager = null;
		target.mTabLayout = null;
		target.mToolbar = null;
	}
}
