/*
 * Shows ChannelItem rows from the public channels list in the same item_channel layout as
 * ChannelAdapter, but without any follow control. The follow button and online count stay hidden
 * for every row. Only the description is shown: in desc for groups and in status for other types.
 * getView reuses recycled rows through the ViewHolder in their tag and loads thumbnails with
 * Picasso.
 */
package com.bradeno.android.adapter.mainpage;

import android.content.Context;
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
import com.bradeno.android.image.ImageTransforms;
import com.bradeno.android.item.ChannelItem;

import java.util.ArrayList;
import java.util.List;

public class FavoriteChannelAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    public List<ChannelItem> channels;
    /**
     * One transformation shared by every thumbnail load in this list.
     */
    private Transformation thumbnailTransform = ImageTransforms.createTransform();

    public FavoriteChannelAdapter(Context context) {
        this.context = context;
        channels = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Widgets of one row, filled by ButterKnife.bind and stored as the row view's tag.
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

    /**
     * Typed access to a row's channel. An index outside channels makes the list throw
     * IndexOutOfBoundsException.
     */
    public final ChannelItem getChannel(int i) {
        return channels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.item_channel, parent, false);
            holder = new ViewHolder(view);
            assert view != null;
            view.setTag(holder);
        }
        ChannelItem channel = getChannel(i);
        Picasso.with(context).load(channel.getThumbnailUrl()).transform(thumbnailTransform)
                .placeholder(R.drawable.placeholder_group).into(holder.thumbnail, null);
        holder.name.setText(channel.name);
        // Optional widgets are hidden on each bind because a recycled row keeps whatever
        // visibility its previous channel set.
        holder.onlineCount.setVisibility(View.GONE);
        holder.connect.setVisibility(View.GONE);
        holder.status.setVisibility(View.GONE);
        holder.desc.setVisibility(View.GONE);
        if (channel.type == ChannelItem.CHANNEL_TYPE_GROUP) {
            // An empty description keeps desc hidden. A null one would throw here.
            if (!channel.description.isEmpty()) {
                holder.desc.setVisibility(View.VISIBLE);
                holder.desc.setText(channel.description);
            }
            // Group rows never show the follow button in this list.
            holder.connect.setVisibility(View.GONE);
        } else {
            // Non-group channels put their description in the status view.
            if (!channel.description.isEmpty()) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText(channel.description);
            }
        }
        return view;
    }
}
