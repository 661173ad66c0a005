/*
 * Keeps a chat history list that loads older messages when the user scrolls up near its top.
 * onScroll tracks the scroll direction and, past the threshold, notifies the listener and starts a
 * worker thread. After a pause, the worker posts the adapter growth to the UI thread and restores
 * the earlier scroll position. onSizeChanged keeps the list pinned to its last item when it was at
 * the bottom before a resize.
 */
package com.bradeno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.bradeno.android.adapter.FeedAdapter;
import com.bradeno.android.message.ChatMessage;
import com.valravio.library.util.ListAdapterHelper;

/**
 * The chat history list.
 * Scrolling up near the top triggers the load-more listener and loads older items.
 */
public class MessageListView extends ListView implements AbsListView.OnScrollListener {

    // when first visible item is the nth, do load
    protected static int preloadThreshold = 3;
    /**
     * True from the start of a load through the worker thread's pause; blocks another load from
     * starting.
     */
    protected boolean loading = false;

    /**
     * Optional; when null, loading still happens but no listener is told.
     */
    protected OnLoadMoreListener loadMoreListener;
    /**
     * Starts at MAX_VALUE so the first scroll callback counts as upward.
     */
    int previousFirstVisible = Integer.MAX_VALUE;

    public MessageListView(Context context) {
        super(context);
    }

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor makes the view its own scroll listener; the one-argument
        // constructor never triggers loads.
        setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    public void setOnLoadMoreListener(OnLoadMoreListener loadListener) {
        loadMoreListener = loadListener;
    }

    @Override
    public void onScroll(
            final AbsListView view,
            final int firstVisibleItem,
            final int visibleItemCount,
            final int totalItemCount) {

        // Upward means the first visible index went down since the last callback: 5 then 3 is
        // upward, 3 then 3 is not.
        final boolean upscrolling = previousFirstVisible > firstVisibleItem;
        previousFirstVisible = firstVisibleItem;

        // More than preloadThreshold rows must be on screen, and the first of them must be at
        // index preloadThreshold or less; with the threshold at 3, index 3 triggers a load and
        // index 4 does not.
        if (!loading && visibleItemCount > preloadThreshold && upscrolling) {
            if (firstVisibleItem <= preloadThreshold) {
                final FeedAdapter adapter = (FeedAdapter) view.getAdapter();

                if (loadMoreListener != null) {
                    // The listener sees the oldest item before loadMore adds anything.
                    loadMoreListener.onLoadMore(adapter.getFeedItem(0));
                }
                // Set on the UI thread before the worker starts, so further scroll callbacks
                // cannot start a second load.
                loading = true;
                new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The count, first position and first row's top offset are
                                        // captured before the adapter grows, to compute the
                                        // restore position later.
                                        final int count = adapter.getCount();
                                        final int first = getFirstVisiblePosition();
                                        final View item = getChildAt(0);
                                        final int topOffset = item == null ? 0 : item.getTop();

                                        // loading is cleared right after the pause, before the
                                        // posted loadMore runs.
                                        ListAdapterHelper.sleep(0.8, null);
                                        loading = false;

                                        view.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The adapter grows on the UI thread, just
                                                        // before the notify that shows it.
                                                        adapter.loadMore();
                                                        adapter.notifyDataSetChanged();
                                                        // New rows go in above the old ones, so the old
                                                        // first row moves down by the growth: 20 items,
                                                        // first 2, then 30 items gives pos 12.
                                                        final int pos = adapter.getCount() - count + first;
                                                        // keeps the previously visible item at the same place
                                                        MessageListView.this.post(
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            // Applies both pos and the saved pixel offset, so
                                                                            // the row shows at the same height as before the
                                                                            // load.
                                                                            MessageListView.this
                                                                                    .setSelectionFromTop(
                                                                                            pos,
                                                                                            topOffset);

                                                                        } catch (IllegalStateException e) {
                                                                            // The exception is only printed, and the list keeps
                                                                            // whatever position it had.
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                })
                        .start();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boolean isBottom = false;
        if (getAdapter() != null) {
            // At the bottom means the last visible index is at most one short of the last item:
            // with 10 items, 8 or 9 counts and the list jumps to 9.
            isBottom = getLastVisiblePosition() >= getAdapter().getCount() - 1 - 1;
        }

        if (isBottom) {
            setSelection(getAdapter().getCount() - 1);
        }
    }

    public interface OnLoadMoreListener {
        /**
         * Called when scrolling up reaches the load threshold,
         * with the first item currently in the adapter.
         */
        void onLoadMore(ChatMessage chatMessage);
    }
}
