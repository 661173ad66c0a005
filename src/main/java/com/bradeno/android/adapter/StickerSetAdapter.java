/*
 * Lists sticker sets with a thumbnail, name and publisher per row, taken from the public sets list
 * that callers fill. Rows reuse a ViewHolder kept in their tag, and thumbnails load through
 * Picasso. Each row's id is derived from the set's string id.
 */
package com.bradeno.android.adapter;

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
import com.bradeno.android.R;
import com.bradeno.android.item.StickerSet;

import java.util.ArrayList;
import java.util.List;

public class StickerSetAdapter extends BaseAdapter {

    public List<StickerSet> sets;

    private LayoutInflater inflater;
    protected Context context;

    public StickerSetAdapter(Context context) {
        this.context = context;
        sets = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return sets.size();
    }

    @Override
    public Object getItem(int i) {
        return getSet(i);
    }

    private StickerSet getSet(int i) {
        return sets.get(i);
    }

    @Override
    public long getItemId(int i) {
        StringBuilder builder = new StringBuilder(getSet(i).id).reverse();
        builder.setLength(15);
        return Long.parseLong(builder.toString(), 16);
    }

    @Override
    public View getView(int i, View row, ViewGroup parent) {
        StickerSet set = getSet(i);

        ViewHolder holder;
        if (row != null) {
            holder = (ViewHolder) row.getTag();
        } else {
            row = inflater.inflate(R.layout.item_stickerset, parent, false);
            holder = new ViewHolder(row);
            assert row != null;
            row.setTag(holder);
        }

        holder.name.setText(set.name);
        holder.publisher.setText(set.publisher);

        Picasso.with(context)
                .load(set.getThumbnailUrl())
                .into(holder.thumbnail, null);

        return row;
    }

    static class ViewHolder {

        @Bind(R.id.stickerset_thumbnail)
        protected ImageView thumbnail;

        @Bind(R.id.stickerset_name)
        protected TextView name;

        @Bind(R.id.stickerset_publisher)
        protected TextView publisher;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
