/*
 * Binds a StickerSetAdapter.ViewHolder's thumbnail, name and publisher fields to the
 * stickerset_thumbnail, stickerset_name and stickerset_publisher views of a row. Every lookup is
 * required, so a layout missing any of the three ids fails at bind time. unbind nulls all three
 * fields so the holder drops its view references.
 */
package com.bradeno.android.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bradeno.android.R;

public class StickerSetAdapter$ViewHolder$$ViewBinder<T extends StickerSetAdapter.ViewHolder>
        implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.thumbnail = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.stickerset_thumbnail, "field 'thumbnail'"), R.id.stickerset_thumbnail, "field 'thumbnail'");
        target.name = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.stickerset_name, "field 'name'"), R.id.stickerset_name, "field 'name'");
        target.publisher = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.stickerset_publisher, "field 'publisher'"), R.id.stickerset_publisher, "field 'publisher'");
    }

    @Override
    public void unbind(T target) {
        target.thumbnail = null;
        target.name = null;
        target.publisher = null;
    }
}
