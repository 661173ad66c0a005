/*
 * Binds a PttButton's wrapper layout and its two mic images, held as a list in id order.
 */
package com.bradeno.android.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.bradeno.android.R;

public class PttButton$$ViewBinder<T extends PttButton> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ptt_btn_wrapper, "field 'wrapper'");
    target.wrapper = finder.castView(view, R.id.ptt_btn_wrapper, "field 'wrapper'");
    view = finder.findRequiredView(source, R.id.ptt_normal_img, "field 'mics'");
    // List order follows the ids: index 0 is the normal image and index 1 the pressed one, which
    // PttButton relies on.
    target.mics = ButterKnife.Finder.listOf(
        (ImageView) view,
        finder.<ImageView>findRequiredView(source, R.id.ptt_press_img, "field 'mics'")
    );
  }

  @Override public void unbind(T target) {
    // Nulls both fields so the button no longer holds its views.
    target.wrapper = null;
    target.mics = null;
  }
}
