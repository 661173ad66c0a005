/*
 * Backs a list of blocked users, where each row shows the user's name and blocked-time text. Rows
 * are recycled through a ViewHolder kept in the row's tag, and setUsers swaps in a new list and
 * notifies the view.
 */
package com.bradeno.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bradeno.android.R;
import com.bradeno.android.item.BlockedUser;

import java.util.ArrayList;
import java.util.List;

public class BlockedUserAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * setUsers replaces this list wholesale and keeps the passed list itself, so later edits to
     * that list show up on the next redraw.
     */
    private List<BlockedUser> blockedUsers = new ArrayList<>();

    public BlockedUserAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return blockedUsers.size();
    }

    @Override
    public Object getItem(int i) {
        return getUser(i);
    }

    public final BlockedUser getUser(int i) {
        return blockedUsers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids move when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View row, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets a holder stored in its tag, and a recycled row reuses that tag. Rows
        // passed in must therefore come from this method.
        if (row == null) {
            row = inflater.inflate(R.layout.item_blocked_user, parent, false);
            holder = new ViewHolder(row);
            assert row != null;
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        BlockedUser user = getUser(i);
        holder.name.setText(user.name);
        holder.time.setText(user.getTimeText());
        return row;
    }

    public final synchronized void setUsers(List<BlockedUser> users) {
        blockedUsers = users;
        notifyDataSetChanged();
    }

    static class ViewHolder {

        @Bind(R.id.user_name)
        protected TextView name;

        @Bind(R.id.user_blocked_time)
        protected TextView time;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
