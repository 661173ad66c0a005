/*
 * Feeds a list view with one row per ChannelItem from the public channels list, which callers
 * fill. getView reuses a recycled row through the ViewHolder kept in its tag, loads the thumbnail
 * with Picasso, hides every optional widget, then shows the ones that fit the channel's type.
 * Group rows get a follow button. Clicking it flips the group's follow flag in the database
 * through a new ChannelDbManager and sends two broadcasts. The row itself changes only once
 * channels is refilled and the list redrawn.
 */
package com.bradeno.android.adapter.mainpage;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.bradeno.android.R;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.image.ImageTransforms;
import com.bradeno.android.item.ChannelItem;
import com.valravio.library.util.BroadcastSender;
import com.valravio.library.util.ListAdapterHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class ChannelAdapter extends BaseAdapter implements ListAdapterHelper.KeyProvider {
    protected final String logTag = "ChannelAdapter";
    protected Context context;
    private LayoutInflater inflater;
    public Semaphore semaphore = new Semaphore(1);
    /**
     * getCount and getView read this list directly, so after changing it callers need
     * notifyDataSetChanged for the list to redraw.
     */
    public List<ChannelItem> channels;
    public ChannelDbManager channelStore;
    /**
     * One transformation shared by every thumbnail load of this adapter.
     */
    private Transformation thumbnailTransform = ImageTransforms.createTransform();

    public ChannelAdapter(Context context) {
        channels = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        channelStore = new ChannelDbManager(context);
        this.context = context;
    }

    /**
     * Holds a row's widgets so a recycled row skips the id lookups. ButterKnife.bind fills the
     * fields, and the holder is stored on the row view as its tag.
     */
    static class ViewHolder {
        @Bind(R.id.channel_thumbnail)
        protected ImageView thumbnail;
        @Bind(R.id.channel_name)
        protected TextView name;

        @Bind(R.id.channel_online_count)
        protected TextView onlineCount;
        @Bind(R.id.channel_status)
        protected TextView status;
        @Bind(R.id.channel_desc)
        protected TextView desc;

        @Bind(R.id.channel_connect)
        protected ImageView connect;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int i) {
        return getChannel(i);
    }

    private ChannelItem getChannel(int i) {
        return channels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, final ViewGroup parent) {
        ChannelItem channel = getChannel(i);
        assert channel != null;

        ViewHolder holder;
        // A recycled row carries the holder that was set as its tag when it was first inflated
        // below.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.item_channel, parent, false);
            assert view != null;
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        // The placeholder shows until the image loads. The null callback means nothing is told
        // when loading ends.
        Picasso.with(context).load(channel.getThumbnailUrl()).transform(thumbnailTransform)
                .placeholder(R.drawable.placeholder_group).into(holder.thumbnail, null);
        holder.name.setText(channel.name);
        // Every optional widget starts hidden because a recycled row keeps the visibility of its
        // previous channel. Without this, a row that showed a followed group's online count would
        // keep showing it when reused for a non-group channel.
        holder.onlineCount.setVisibility(View.GONE);
        holder.connect.setVisibility(View.GONE);
        holder.status.setVisibility(View.GONE);
        holder.desc.setVisibility(View.GONE);
        if (channel.type == ChannelItem.CHANNEL_TYPE_GROUP) {
            // description must be non-null here. An empty one leaves desc hidden.
            if (!channel.description.isEmpty()) {
                holder.desc.setVisibility(View.VISIBLE);
                holder.desc.setText(channel.description);
            }
            holder.connect.setVisibility(View.VISIBLE);
            // The listener reads the channel back from this tag at click time, not from the loop's
            // local variable.
            holder.connect.setTag(channel);
            holder.connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChannelItem item = (ChannelItem) view.getTag();
                    ChannelDbManager manager = new ChannelDbManager(context);
                    // Stores the opposite of the item's current flag. The in-memory item keeps its
                    // old follow value.
                    manager.updateGroupFollow(item.id, !item.follow);
                    BroadcastSender.send(ChannelAdapter.this, new Intent("vor.RELOAD_RECENT_CHANNEL"));
                    BroadcastSender.send(ChannelAdapter.this, new Intent("vor.GROUP_LISTEN_ALL_FOLLOW"));
                }
            });
            if (channel.follow) {
                // Appending an empty string turns the count into text. setText with a bare int
                // would be read as a string resource id.
                holder.onlineCount.setText(channel.onlineCount + "");
                holder.onlineCount.setVisibility(View.VISIBLE);
                holder.connect.setImageResource(R.drawable.ic_follow_on);
            } else {
                holder.connect.setImageResource(R.drawable.ic_follow_off);
            }
        } else {
            // Other channel types show their description in the status view instead of desc.
            if (!channel.description.isEmpty()) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText(channel.description);
            }
        }
        return view;
    }

    @Override
    public final String getKey() {
        return null;
    }
}
