/*
 * Wires the profile page's widgets and click handlers onto a MePage. bind looks up each required
 * view in source by resource id, casts it when the target field has a specific widget type, stores
 * it on the target, and attaches a DebouncingOnClickListener that forwards the click to one of the
 * page's handler methods. Checkbox rows pass the clicked view through castParam so their handlers
 * receive a CheckedTextView. unbind clears the ten view fields. bind must run after the layout is
 * inflated, since each lookup is a required one and a missing id raises an error naming the field
 * or method in its description string.
 */
package com.bradeno.android.page;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradeno.android.R;

public class MePage$$ViewBinder<T extends com.bradeno.android.page.MePage> implements ButterKnife.ViewBinder<T> {
  /**
   * The quoted description strings only label the error raised when a view is missing or has the
   * wrong type; they do not affect which view is found.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.me_thumbnail, "field 'meThumbnail'");
    target.meThumbnail = finder.castView(view, R.id.me_thumbnail, "field 'meThumbnail'");
    view = finder.findRequiredView(source, R.id.me_name, "field 'meName'");
    target.meName = finder.castView(view, R.id.me_name, "field 'meName'");
    view = finder.findRequiredView(source, R.id.me_gender_age, "field 'genderAgeBadge'");
    target.genderAgeBadge = finder.castView(view, R.id.me_gender_age, "field 'genderAgeBadge'");
    view = finder.findRequiredView(source, R.id.me_status, "field 'meStatus'");
    target.meStatus = finder.castView(view, R.id.me_status, "field 'meStatus'");
    view = finder.findRequiredView(source, R.id.mefragment_register_wrapper, "field 'registerWrapper'");
    // registerWrapper and changePassword are typed as plain View, so the found view is stored
    // without a cast.
    target.registerWrapper = view;
    view = finder.findRequiredView(source, R.id.me_change_password, "field 'changePassword' and method 'onClick'");
    target.changePassword = view;
    // ButterKnife's debouncing listener ignores a second click that arrives before its re-enable
    // step has run on the main thread, so a double tap calls the handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClick(view);
        }
      });
    // Both location rows feed the same onLocationClick, which tells them apart by the clicked
    // view's id.
    view = finder.findRequiredView(source, R.id.me_attach_location, "field 'attachLocationCheck' and method 'onLocationClick'");
    target.attachLocationCheck = finder.castView(view, R.id.me_attach_location, "field 'attachLocationCheck'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          // castParam casts the clicked view to CheckedTextView; the names and zero indexes only
          // describe the doClick argument and the handler parameter in the error raised if the
          // cast fails.
          target.onLocationClick(
            finder.<android.widget.CheckedTextView>castParam(view, "doClick", 0, "onLocationClick", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.me_show_location, "field 'showLocationCheck' and method 'onLocationClick'");
    target.showLocationCheck = finder.castView(view, R.id.me_show_location, "field 'showLocationCheck'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onLocationClick(
            finder.<android.widget.CheckedTextView>castParam(view, "doClick", 0, "onLocationClick", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.me_play_audio_outside_app, "field 'playAudioOutsideCheck' and method 'onPlayAudioOutsideAppClick'");
    target.playAudioOutsideCheck = finder.castView(view, R.id.me_play_audio_outside_app, "field 'playAudioOutsideCheck'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onPlayAudioOutsideAppClick(
            finder.<android.widget.CheckedTextView>castParam(view, "doClick", 0, "onPlayAudioOutsideAppClick", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.me_auto_play_audio, "field 'autoPlayAudioCheck' and method 'onAudioPlayClick'");
    target.autoPlayAudioCheck = finder.castView(view, R.id.me_auto_play_audio, "field 'autoPlayAudioCheck'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onAudioPlayClick(
            finder.<android.widget.CheckedTextView>castParam(view, "doClick", 0, "onAudioPlayClick", 0));
        }
      });
    // Register, change password and logout all reach the single onClick, which branches on the
    // view id.
    view = finder.findRequiredView(source, R.id.mefragment_register, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClick(view);
        }
      });
    view = finder.findRequiredView(source, R.id.me_logout, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClick(view);
        }
      });
    // Five rows share onClickStartActivity, which picks the page to open from the clicked id.
    view = finder.findRequiredView(source, R.id.me_profile_panel, "method 'onClickStartActivity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClickStartActivity(view);
        }
      });
    view = finder.findRequiredView(source, R.id.me_my_profile, "method 'onClickStartActivity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClickStartActivity(view);
        }
      });
    view = finder.findRequiredView(source, R.id.me_my_channels, "method 'onClickStartActivity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClickStartActivity(view);
        }
      });
    view = finder.findRequiredView(source, R.id.me_blocking, "method 'onClickStartActivity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClickStartActivity(view);
        }
      });
    view = finder.findRequiredView(source, R.id.me_setting, "method 'onClickStartActivity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClickStartActivity(view);
        }
      });
  }

  /**
   * Only the fields are cleared; the listeners set in bind stay on the views and still refer to
   * the target.
   */
  @Override public void unbind(T target) {
    target.meThumbnail = null;
    target.meName = null;
    target.genderAgeBadge = null;
    target.meStatus = null;
    target.registerWrapper = null;
    target.changePassword = null;
    target.attachLocationCheck = null;
    target.showLocationCheck = null;
    target.playAudioOutsideCheck = null;
    target.autoPlayAudioCheck = null;
  }
}
