/*
 * Binds the four attachment buttons of a MessageAddonFragment and sends each one's debounced click
 * to the single onClick(View) method with the raw view. The fragment tells the buttons apart by
 * comparing that view with these same fields. The fields must therefore be set from the same views
 * that get the listeners. unbind clears the four fields.
 */
package com.bradeno.android.fragment.talkpage;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradeno.android.R;

public class MessageAddonFragment$$ViewBinder<T extends MessageAddonFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // All four ids must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.addon_file, "field 'fileButton' and method 'onClick'");
    target.fileButton = finder.castView(view, R.id.addon_file, "field 'fileButton'");
    // No cast is needed here because onClick takes a plain View.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onClick(view);
      }
    });
    view = finder.findRequiredView(source, R.id.addon_image, "field 'imageButton' and method 'onClick'");
    target.imageButton = finder.castView(view, R.id.addon_image, "field 'imageButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onClick(view);
      }
    });
    view = finder.findRequiredView(source, R.id.addon_camera, "field 'cameraButton' and method 'onClick'");
    target.cameraButton = finder.castView(view, R.id.addon_camera, "field 'cameraButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onClick(view);
      }
    });
    view = finder.findRequiredView(source, R.id.addon_location, "field 'locationButton' and method 'onClick'");
    target.locationButton = finder.castView(view, R.id.addon_location, "field 'locationButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onClick(view);
      }
    });
  }

  /**
   * Only the fields are cleared; the listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.fileButton = null;
    target.imageButton = null;
    target.cameraButton = null;
    target.locationButton = null;
  }
}
