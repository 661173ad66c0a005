/*
 * Connects the talk panel layout to a TalkPanelFragment. bind looks up each required view by id
 * and stores the push-to-talk, friends and free-call views in the fragment's fields. It also gives
 * the friends, free-call, chat, camera and sticker views debouncing click listeners, and each of
 * them calls onButtonClick with the clicked view. unbind clears only the three stored fields, and
 * the listeners stay on the views.
 */
package com.bradeno.android.fragment.talkpage;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradeno.android.R;

public class TalkPanelFragment$$ViewBinder<T extends TalkPanelFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names what needs the view and appears in the error Butter Knife
    // raises when the id is missing from the layout.
    view = finder.findRequiredView(source, R.id.talkpanel_ptt, "field 'pttButton'");
    target.pttButton = finder.castView(view, R.id.talkpanel_ptt, "field 'pttButton'");
    view = finder.findRequiredView(source, R.id.talkpanel_friends, "field 'friendsButton' and method 'onButtonClick'");
    target.friendsButton = finder.castView(view, R.id.talkpanel_friends, "field 'friendsButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onButtonClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.talkpanel_freecall, "field 'freecallButton' and method 'onButtonClick'");
    target.freecallButton = finder.castView(view, R.id.talkpanel_freecall, "field 'freecallButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onButtonClick(p0);
      }
    });
    // Chat, camera and sticker are not stored in fields; they only get the click listener.
    view = finder.findRequiredView(source, R.id.talkpanel_chat, "method 'onButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onButtonClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.talkpanel_camera, "method 'onButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onButtonClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.talkpanel_sticker, "method 'onButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onButtonClick(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    target.pttButton = null;
    target.friendsButton = null;
    target.freecallButton = null;
  }
}
