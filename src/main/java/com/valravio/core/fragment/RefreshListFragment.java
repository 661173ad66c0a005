/*
 * Wraps the view that ListFragment builds inside a SwipeRefreshLayout made in code, and returns
 * that layout as the fragment's view, so ListFragment's own list, empty text and progress keep
 * working inside it. setRefreshListener and setRefreshing forward to the layout, so they work only
 * after onCreateView has run; before that refreshLayout is null and they throw
 * NullPointerException.
 */
package com.valravio.core.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ListFragment whose list sits in a SwipeRefreshLayout: pulling the list down at its top calls
 * the listener given to setRefreshListener. setEmptyText works as in ListFragment.
 */
public class RefreshListFragment extends ListFragment {

    protected SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = super.onCreateView(inflater, container, savedInstanceState);
        refreshLayout = new SwipeRefreshLayout(inflater.getContext());
        refreshLayout.addView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The layout's child is ListFragment's container, which never scrolls; the list decides.
        refreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                // The value -1 asks whether the list can still scroll toward its top; while it
                // can, a downward drag scrolls the list instead of starting a refresh.
                return getListView().canScrollVertically(-1);
            }
        });
        return refreshLayout;
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        refreshLayout.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }
}
