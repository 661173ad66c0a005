/*
 * Binds the five fields of a UserAdapter.ViewHolder (thumbnail, name, status, distance and the
 * gender-age badge) to a row's views with ids user_thumbnail, user_name, user_status,
 * member_distance and user_gender_age. Every lookup is required, so a row layout missing any of
 * these ids fails when bound, and each view is cast to its field's type. unbind sets all five
 * fields back to null so the holder stops referencing views.
 */
package com.bradeno.android.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bradeno.android.R;
import com.bradeno.android.view.GenderAgeBadge;

public class UserAdapter$ViewHolder$$ViewBinder<T extends UserAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.thumbnail = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.user_thumbnail, "field 'thumbnail'"), R.id.user_thumbnail, "field 'thumbnail'");
        target.name = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.user_name, "field 'name'"), R.id.user_name, "field 'name'");
        target.status = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.user_status, "field 'status'"), R.id.user_status, "field 'status'");
        target.distance = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.member_distance, "field 'distance'"), R.id.member_distance, "field 'distance'");
        target.genderAgeBadge = (GenderAgeBadge) finder.castView((View) finder.findRequiredView(source, R.id.user_gender_age, "field 'genderAgeBadge'"), R.id.user_gender_age, "field 'genderAgeBadge'");
    }

    @Override
    public void unbind(T target) {
        target.thumbnail = null;
        target.name = null;
        target.status = null;
        target.distance = null;
        target.genderAgeBadge = null;
    }
}
