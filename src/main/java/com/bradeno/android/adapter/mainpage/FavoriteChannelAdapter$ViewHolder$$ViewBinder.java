/*
 * Connects the six widget fields of FavoriteChannelAdapter.ViewHolder to views in a channel row.
 * bind looks each view up by id under source and casts it to the field's type. unbind nulls the
 * same fields. The ids match those of ChannelAdapter's holder, so both holders bind to the same
 * row layout.
 */
package com.bradeno.android.adapter.mainpage;

import android.view.View;

import butterknife.ButterKnife;

import com.bradeno.android.R;

public class FavoriteChannelAdapter$ViewHolder$$ViewBinder<T extends com.bradeno.android.adapter.mainpage.FavoriteChannelAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * A missing id, or a view that is not the field's widget type, makes the lookup throw with the
   * quoted field named in its message. Binding then stops partway, with later fields left unset.
   */
  @Override public void bind(butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.channel_thumbnail, "field 'thumbnail'");
    target.thumbnail = finder.castView(view, R.id.channel_thumbnail, "field 'thumbnail'");
    view = finder.findRequiredView(source, R.id.channel_name, "field 'name'");
    target.name = finder.castView(view, R.id.channel_name, "field 'name'");
    view = finder.findRequiredView(source, R.id.channel_online_count, "field 'onlineCount'");
    target.onlineCount = finder.castView(view, R.id.channel_online_count, "field 'onlineCount'");
    view = finder.findRequiredView(source, R.id.channel_connect, "field 'connect'");
    target.connect = finder.castView(view, R.id.channel_connect, "field 'connect'");
    view = finder.findRequiredView(source, R.id.channel_status, "field 'status'");
    target.status = finder.castView(view, R.id.channel_status, "field 'status'");
    view = finder.findRequiredView(source, R.id.channel_desc, "field 'desc'");
    target.desc = finder.castView(view, R.id.channel_desc, "field 'desc'");
  }

  /**
   * Releases the holder's references to the row's views.
   */
  @Override public void unbind(T target) {
    target.thumbnail = null;
    target.name = null;
    target.onlineCount = null;
    target.connect = null;
    target.status = null;
    target.desc = null;
  }
}
