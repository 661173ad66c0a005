/*
 * Feeds a channel's chat messages to a list, reading up to limit messages from the message
 * database. Loading has two steps: reload stores a fresh query result in pendingItems, and only
 * notifyDataSetChanged moves it into the items the list shows, so callers reload and then notify.
 * loadMore raises the limit and reloads, and unbindItems tells each message view it is hidden.
 */
package com.bradeno.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.message.BlankMessageView;
import com.bradeno.android.message.ChatMessage;
import com.bradeno.android.message.DateSeparatorView;
import com.bradeno.android.message.MessageView;

import java.util.ArrayList;
import java.util.List;

public final class FeedAdapter extends BaseAdapter {

    protected FragmentActivity activity;

    private String channelId;
    /**
     * Starts at 15 and grows by 20 on each loadMore, for example 15, 35, 55.
     */
    private int limit;

    private List<ChatMessage> items;
    /**
     * Holds the staged result of the last reload until notifyDataSetChanged shows it.
     */
    private List<ChatMessage> pendingItems;

    public FeedAdapter(FragmentActivity activity, String channelId) {
        this.activity = activity;
        this.channelId = channelId;

        items = new ArrayList<>();
        pendingItems = new ArrayList<>();

        limit = 15;

        // This first load only stages the data; items stays empty until notifyDataSetChanged runs.
        reload();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getFeedItem(i);
    }

    public ChatMessage getFeedItem(int idx) {
        return items.get(idx);
    }

    @Override
    public long getItemId(int i) {
        ChatMessage data = items.get(i);
        // A message with an id uses the hex digits from index 24 onward, so a 32-character id
        // yields the value of its last 8 hex digits. Separators use their timestamp, blank views
        // use 0, and anything else falls back to its position.
        if (data.messageId != null) {
            return Long.parseLong(items.get(i).messageId.substring(24), 16);
        } else if (data instanceof DateSeparatorView) {
            return ((DateSeparatorView) data).timestamp;
        } else if (data instanceof BlankMessageView) {
            return 0;
        }

        return i;
    }

    @Override
    public View getView(int i, View row, ViewGroup parent) {
        // A position past the end gets a new blank view instead of throwing. The passed row is
        // never reused, so every call builds a new view.
        if (i > items.size() - 1) {
            return new BlankMessageView(activity)
                    .createView();
        }
        return getFeedItem(i).createView();
    }

    public final void loadMore() {
        limit += 20;
        reload();
    }

    public final void unbindItems() {
        for (ChatMessage message : items) {
            if (message instanceof MessageView) {
                ((MessageView) message).onHidden(null);
            }
        }
    }

    public final void reload() {
        pendingItems = new MessageDbManager(activity)
                .getMessagesInChannel(channelId, limit);
    }

    @Override
    public final void notifyDataSetChanged() {
        // The swap happens before super's call, so the list redraws from the staged data.
        items = pendingItems;
        super.notifyDataSetChanged();
    }
}
