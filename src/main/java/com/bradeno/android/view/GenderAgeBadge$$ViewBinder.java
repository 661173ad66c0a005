/*
 * Binds the gender icon and the age text of a GenderAgeBadge to views with matching ids, and
 * clears both on unbind.
 */
package com.bradeno.android.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bradeno.android.R;

public class GenderAgeBadge$$ViewBinder<T extends GenderAgeBadge> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails on a missing id, naming the field in its error.
    view = finder.findRequiredView(source, R.id.m_gender, "field 'genderView'");
    target.genderView = finder.castView(view, R.id.m_gender, "field 'genderView'");
    view = finder.findRequiredView(source, R.id.m_age, "field 'ageView'");
    target.ageView = finder.castView(view, R.id.m_age, "field 'ageView'");
  }

  @Override public void unbind(T target) {
    target.genderView = null;
    target.ageView = null;
  }
}
