/*
 * Shows Group rows from the public groups list in the item_group layout. Name, description, online
 * count and thumbnail are set on every bind, so recycled rows need no reset step. Locked groups
 * get a lock icon at the end of the description. getItemId turns each group's id string into a
 * number.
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
import com.bradeno.android.item.Group;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    public List<Group> groups;

    private Transformation thumbnailTransform = ImageTransforms.createTransform();

    public GroupAdapter(Context context) {
        this.context = context;
        groups = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Widgets of one group row, filled by ButterKnife.bind and stored as the row view's tag.
     */
    static class ViewHolder {
        @Bind(R.id.group_description)
        protected TextView description;
        @Bind(R.id.group_name)
        protected TextView name;

        @Bind(R.id.group_online_count)
        protected TextView online;

        @Bind(R.id.group_thumbnail)
        protected ImageView thumbnail;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int i) {
        return getGroup(i);
    }

    private Group getGroup(int i) {
        return groups.get(i);
    }

    @Override
    public long getItemId(int i) {
        // the reversed group id, cut to 15 characters, read as a hex number
        Group group = getGroup(i);
        // For example, id "0123456789abcdef0123" reverses to "3210fedcba9876543210" and is cut to
        // "3210fedcba98765".
        StringBuilder id = new StringBuilder(group.id).reverse();
        // At most 15 hex digits is 60 bits, so the parsed value fits in a long and is never
        // negative. An id shorter than 15 characters is padded with null characters, which
        // parseLong does not accept.
        id.setLength(15);
        // Any non-hex character left in the cut string makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(id.toString(), 16);
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.item_group, parent, false);
            holder = new ViewHolder(view);
            assert view != null;
            view.setTag(holder);
        }
        Group group = getGroup(i);
        holder.name.setText(group.name);
        holder.description.setText(group.description);
        // Both branches set the drawables so a reused row drops the lock icon of its previous
        // group.
        if (group.isLocked) {
            holder.description.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_group_lock, 0);
        } else {
            holder.description.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        Picasso.with(context).load(group.getThumbnailUrl()).transform(thumbnailTransform)
                .placeholder(R.drawable.placeholder_group).into(holder.thumbnail, null);

        // Appending an empty string makes the count text. setText with a bare int would be read as
        // a string resource id.
        holder.online.setText(group.onlineCount + "");
        return view;
    }
}
