/*
 * Binds the input bar's text field and action button into an InputBarFragment and wires the
 * action, addon and sticker buttons to the fragment's click methods. Each listener is a
 * DebouncingOnClickListener. It passes the clicked view to its handler, cast by castParam to the
 * handler's parameter type. unbind clears only the two fields; the click listeners stay on the
 * views.
 */
package com.bradeno.android.fragment.talkpage;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradeno.android.R;
import com.bradeno.android.view.ActionButton;

public class InputBarFragment$$ViewBinder<T extends InputBarFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.inputbar_textfield, "field 'textField'");
    target.textField = finder.castView(view, R.id.inputbar_textfield, "field 'textField'");
    // One lookup serves both the field and the click binding, which is why the description names
    // both.
    view = finder.findRequiredView(source, R.id.inputbar_action_btn, "field 'actionButton' and method 'onActionButtonClick'");
    target.actionButton = finder.castView(view, R.id.inputbar_action_btn, "field 'actionButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onActionButtonClick(finder.<ActionButton>castParam(view, "doClick", 0, "onActionButtonClick", 0));
      }
    });
    // The addon and sticker buttons get no field, only a listener.
    view = finder.findRequiredView(source, R.id.inputbar_addon_btn, "method 'onAddonButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onAddonButtonClick(finder.<ImageButton>castParam(view, "doClick", 0, "onAddonButtonClick", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.inputbar_sticker_btn, "method 'onStickerButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onStickerButtonClick(finder.<ImageButton>castParam(view, "doClick", 0, "onStickerButtonClick", 0));
      }
    });
  }

  @Override public void unbind(T target) {
    target.textField = null;
    target.actionButton = null;
  }
}
