/*
 * Lists users, each row showing a thumbnail, a name, an optional status, a gender-age badge and an
 * optional distance. Callers fill the public users list, and each row reuses a ViewHolder from its
 * tag. Row ids come from the user's string id, and thumbnails load through Picasso with one shared
 * transform and a placeholder image.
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
import com.squareup.picasso.Transformation;
import com.bradeno.android.R;
import com.bradeno.android.image.ImageTransforms;
import com.bradeno.android.item.User;
import com.bradeno.android.view.GenderAgeBadge;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter extends BaseAdapter {

    private Context context;
    public List<User> users;
    private LayoutInflater inflater;

    /**
     * This single transform instance is shared by every row's image load.
     */
    private Transformation thumbnailTransform = ImageTransforms.createTransform();

    public UserAdapter(Context context) {
        this.context = context;

        users = new ArrayList<>();
        inflater = LayoutInflater.from(context);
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
        // Uses the same id scheme as StickerSetAdapter: reverse the id, cut it to 15 characters
        // and parse them as hex. For example, an id ending in "a1b2" yields a number whose hex
        // digits begin 2b1a. The id needs at least 15 hex characters.
        StringBuilder builder = new StringBuilder(getUser(i).id).reverse();
        builder.setLength(15);
        return Long.parseLong(builder.toString(), 16);
    }

    @Override
    public View getView(int i, View row, ViewGroup parent) {
        ViewHolder holder;
        if (row != null) {
            holder = (ViewHolder) row.getTag();
        } else {
            row = inflater.inflate(R.layout.item_user, parent, false);
            holder = new ViewHolder(row);
            assert row != null;
            row.setTag(holder);
        }

        User user = getUser(i);
        holder.name.setText(user.name);
        // The status must be non-null here. An empty status is hidden with INVISIBLE, which keeps
        // its space in the layout, and a recycled row is made visible again before its text is
        // set.
        if (user.status.isEmpty()) {
            holder.status.setVisibility(View.INVISIBLE);
        } else {
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setText(user.status);
        }

        holder.genderAgeBadge.bindGenderAge(user.gender, user.age);

        // load user thumbnail
        Picasso.with(context)
                .load(user.getThumbnailUrl())
                .transform(thumbnailTransform)
                .placeholder(R.drawable.placeholder_user)
                .into(holder.thumbnail, null);

        // The distance shows only when it is positive. Zero or a negative value hides the view
        // with GONE, which frees its space.
        if (user.distance > 0f) {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(user.getDistanceText());
        } else {
            holder.distance.setVisibility(View.GONE);
        }

        return row;
    }

    static class ViewHolder {

        @Bind(R.id.user_thumbnail)
        protected ImageView thumbnail;

        @Bind(R.id.user_name)
        protected TextView name;

        @Bind(R.id.user_status)
        protected TextView status;

        @Bind(R.id.member_distance)
        protected TextView distance;

        @Bind(R.id.user_gender_age)
        protected GenderAgeBadge genderAgeBadge;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
