package com.bradeno.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradeno.android.R;
import com.valravio.library.util.ListAdapterHelper;

/**
 * Tab indicator for Talk pages.
 * Each tab is limited to 40% of the view's width
 * if the total number of tabs is 3 or more and to 50% if there are 2.
 * Each tab shows the adapter's icon next to its title.
 */
public class TalkPageIndicator extends HorizontalScrollView {

    /**
     * Receives the channel id of a tab the user clicked.
     */
    public interface OnChannelSelectListener {
        void onChannelSelected(String channelId);
    }

    /**
     * Adapter which provides the icon and the channel id of each tab
     */
    public static abstract class ChannelPagerAdapter extends PagerAdapter implements com.valrario.transform.IntTransform {
        public abstract String getChannelId(int position);
    }

    private final com.bradeno.android.view.TabContainer tabContainer;

    private OnChannelSelectListener listener;
    private ChannelPagerAdapter adapter;

    private int tabIconSize;

    // so tabs are clickable
    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public final void onClick(View view) {
            TabTextView btn = (TabTextView)view;
            setCurrentItem(btn.position);
            if (listener != null) {
                // The adapter is set here because tabs only exist after setAdapter. The id comes
                // from the tab's stored position, not its title.
                listener.onChannelSelected(adapter.getChannelId(btn.position));
            }
        }
    };

    private int maxTabWidth;

    private int selectedIndex;

    public TalkPageIndicator(Context ctx) {
        this(ctx, null);
    }

    public TalkPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);

        tabContainer = new com.bradeno.android.view.TabContainer(context);

        addView(tabContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (!isInEditMode()) { // We can't gain access to DPI in Edit Mode
            // convert dp to px -> 12dp
            tabIconSize = ListAdapterHelper.dpToPx(12);
        }
    }

    public void setOnChannelSelectListener(OnChannelSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Limits the tab width and fills the viewport when the width is exact
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Only an exact width fills the viewport, so the weighted tabs stretch to span the whole
        // view. For other modes the container keeps its wrapped width and can scroll.
        final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
        setFillViewport(lockedExpanded);

        final int childCount = tabContainer.getChildCount();
        if (childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
            if (childCount > 2) {
                // The cap is read by TabTextView.onMeasure. For example, a 1000px width gives a
                // 400px cap with 3 or more tabs and 500px with 2. A single tab or an unspecified
                // width gives -1, which turns the cap off.
                maxTabWidth = (int)(MeasureSpec.getSize(widthMeasureSpec) * 0.4F);
            } else {
                maxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
            }
        } else {
            maxTabWidth = -1;
        }

        // The width is read before super.onMeasure so a change in size can be detected. Only then
        // is the selected tab centred again.
        final int oldWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int newWidth = getMeasuredWidth();

        if (lockedExpanded && oldWidth != newWidth) {
            // Recenter the tab display if we're occupying the full width.
            setCurrentItem(selectedIndex);
        }
    }

    /**
     * Pending scroll to the selected tab
     */
    Runnable pendingScroll;

    /**
     * Posts the pending scroll again once attached to a window
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A selection made while detached still scrolls once the view is in a window. The runnable
        // clears itself after running, so only scrolls that have not run are posted again.
        if (pendingScroll != null) post(pendingScroll);
    }

    /**
     * Drops the pending scroll when detached from the window
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pendingScroll != null) removeCallbacks(pendingScroll);
    }

    /**
     * Create and Register the TabTextViews
     */
    public void setAdapter(ChannelPagerAdapter iconAdapter) {
        adapter = iconAdapter;

        tabContainer.removeAllViews();

        final int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            TabTextView btn = new TabTextView(getContext());
            btn.position = i;
            btn.setFocusable(true);
            btn.setOnClickListener(tabClickListener);
            btn.setText(title);

            Drawable drawable = getResources().getDrawable(adapter.apply(i));
            // setCompoundDrawables uses the bounds as given, so the icon is a square of
            // tabIconSize. In edit mode that size stays 0.
            drawable.setBounds(new Rect(0, 0, tabIconSize, tabIconSize));
            btn.setCompoundDrawablePadding(4);
            btn.setCompoundDrawables(drawable, null, null, null);
            // Width 0 with weight 1 makes the tabs split the container width equally when it is
            // stretched.
            tabContainer.addView(btn, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }

        // Keeps the selection in range after the tabs shrink. An empty adapter gives -1, so no tab
        // is selected and no scroll is posted.
        if (selectedIndex >= count) {
            selectedIndex = count - 1;
        }

        setCurrentItem(selectedIndex);
        requestLayout();
    }

    public void setCurrentItem(int item) {
        selectedIndex = item;
        final int tabCount = tabContainer.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            final View child = tabContainer.getChildAt(i);
            final boolean isSelected = (i == item);
            child.setSelected(isSelected);

            if (isSelected) {
                final View tabView = tabContainer.getChildAt(item);
                // Only the latest selection should scroll, so an earlier scroll that has not run
                // yet is cancelled.
                if (pendingScroll != null) removeCallbacks(pendingScroll);
                pendingScroll = new Runnable() {
                    public final void run() {
                        // This centres the tab in the view. For example, a tab at left 600 and
                        // 200px wide in a 1000px view scrolls to 200. It is posted because
                        // positions are only valid after layout.
                        int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                        smoothScrollTo(scrollPos, 0);
                        pendingScroll = null;
                    }
                };
                post(pendingScroll);
            }
        }
    }

    /**
     * Custom TextView changes the width limitation of the view
     *
     */
    private final class TabTextView extends TextView {

        int position;

        public TabTextView(Context context) {
            super(context, null, R.attr.vpiTabPageIndicatorStyle);
        }

        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Re-measure if we went beyond our maximum size.
            if (maxTabWidth > 0 && getMeasuredWidth() > maxTabWidth) {
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(maxTabWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        }

    }
}
