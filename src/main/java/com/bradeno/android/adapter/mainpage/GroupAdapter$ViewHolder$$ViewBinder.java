/*
 * Fills the four widget fields of GroupAdapter.ViewHolder from a group row. bind finds each view
 * by id under source and casts it to the field's type. unbind nulls the same fields again.
 */
package com.bradeno.android.adapter.mainpage;

import android.view.View;

import butterknife.ButterKnife;

import com.bradeno.android.R;

public class GroupAdapter$ViewHolder$$ViewBinder<T extends com.bradeno.android.adapter.mainpage.GroupAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * A missing id, or a view of the wrong widget type, makes the lookup throw with the quoted field
   * named in the message.
   */
  @Override public void bind(butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.group_thumbnail, "field 'thumbnail'");
    target.thumbnail = finder.castView(view, R.id.group_thumbnail, "field 'thumbnail'");
    view = finder.findRequiredView(source, R.id.group_name, "field 'name'");
    target.name = finder.castView(view, R.id.group_name, "field 'name'");
    view = finder.findRequiredView(source, R.id.group_description, "field 'description'");
    target.description = finder.castView(view, R.id.group_description, "field 'description'");
    view = finder.findRequiredView(source, R.id.group_online_count, "field 'online'");
    target.online = finder.castView(view, R.id.group_online_count, "field 'online'");
  }

  @Override public void unbind(T target) {
    target.thumbnail = null;
    target.name = null;
    target.description = null;
    target.online = null;
  }
}
