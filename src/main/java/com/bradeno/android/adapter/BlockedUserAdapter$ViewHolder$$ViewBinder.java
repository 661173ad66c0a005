/*
 * Binds a BlockedUserAdapter.ViewHolder's name and time fields to the user_name and
 * user_blocked_time views of a row. Both lookups are required, so a row missing either id fails at
 * bind time. unbind clears both fields.
 */
package com.bradeno.android.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bradeno.android.R;

public class BlockedUserAdapter$ViewHolder$$ViewBinder<T extends BlockedUserAdapter.ViewHolder>
        implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.name = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.user_name, "field 'name'"), R.id.user_name, "field 'name'");
        target.time = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.user_blocked_time, "field 'time'"), R.id.user_blocked_time, "field 'time'");
    }

    @Override
    public void unbind(T target) {
        target.name = null;
        target.time = null;
    }
}
