/*
 * Supplies the talk page indicator with one page per channel, read from the channel database when
 * the adapter is built. Each position's title, channel id and icon resource come from the channel
 * at that index. The list is loaded only once, so channels added later appear only in a new
 * adapter.
 */
package com.bradeno.android.adapter;

import android.content.Context;
import android.view.View;

import com.bradeno.android.R;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.view.TalkPageIndicator;

import java.util.List;

public final class ChannelPagerAdapter extends TalkPageIndicator.ChannelPagerAdapter {

    /**
     * The index order of this list is the page order used by every per-position method.
     */
    List<ChannelItem> channels;

    public ChannelPagerAdapter(Context context) {
        ChannelDbManager dbManager = new ChannelDbManager(context);
        channels = dbManager.getChannels();
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return false;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return channels.get(position).name;
    }

    @Override
    public String getChannelId(int position) {
        return channels.get(position).id;
    }

    @Override
    public int apply(int position) {
        // a group channel gets the group icon,
        // any other type the person icon
        return (channels.get(position).type == ChannelItem.CHANNEL_TYPE_GROUP)
                ? com.bradeno.android.R.drawable.ic_talkpage_group
                : com.bradeno.android.R.drawable.ic_talkpage_person;
    }
}
