/*
 * Binds a GroupModAdapter.ViewHolder's name and thumbnail fields to the user_name and
 * user_thumbnail views of a row. Both lookups are required, so a row without either id fails when
 * bound. unbind sets both fields back to null.
 */
package com.bradeno.android.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bradeno.android.R;

public class GroupModAdapter$ViewHolder$$ViewBinder<T extends GroupModAdapter.ViewHolder>
        implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.name = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.user_name, "field 'name'"), R.id.user_name, "field 'name'");
        target.thumbnail = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.user_thumbnail, "field 'thumbnail'"), R.id.user_thumbnail, "field 'thumbnail'");
    }

    @Override
    public void unbind(T target) {
        target.name = null;
        target.thumbnail = null;
    }
}
