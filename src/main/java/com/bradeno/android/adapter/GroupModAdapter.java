/*
 * Lists users with a name and a thumbnail that Picasso loads at a size read once from the
 * item_lite_thumbnail dimension. The users list is public and starts empty, and callers fill or
 * replace it directly. Each row reuses a ViewHolder held in its tag.
 */
package com.bradeno.android.adapter;

import android.content.Context;
import android.content.res.Resources;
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
import com.bradeno.android.item.User;

import java.util.ArrayList;
import java.util.List;

public class GroupModAdapter extends BaseAdapter {

    /**
     * Callers edit this list directly and the adapter is not told of it, so they need to call
     * notifyDataSetChanged after a change.
     */
    public List<User> users;

    private LayoutInflater inflater;
    private int thumbnailSize;
    private Context context;

    public GroupModAdapter(Context context) {
        this.context   = context;
        this.inflater = LayoutInflater.from(context);

        users = new ArrayList<>();

        Resources rs = context.getResources();
        // getDimension returns pixels as a float and the cast truncates, so 48.75 becomes 48.
        thumbnailSize = (int) rs.getDimension(R.dimen.item_lite_thumbnail);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return getUser(i);
    }

    private User getUser(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder;
        if (row != null) {
            holder = (ViewHolder) row.getTag();
        } else {
            row = inflater.inflate(R.layout.item_user_lite, parent, false);
            holder = new ViewHolder(row);
            assert row != null;
            row.setTag(holder);
        }

        User user = getUser(position);
        holder.name.setText(user.name);

        // The URL requests the thumbnail at thumbnailSize. The null callback means load results
        // are not observed.
        Picasso.with(context)
                .load(user.getThumbnailUrl(thumbnailSize))
                .into(holder.thumbnail, null);

        return row;
    }

    static class ViewHolder {

        @Bind(R.id.user_thumbnail)
        protected ImageView thumbnail;

        @Bind(R.id.user_name)
        protected TextView name;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
