/*
 * Connects a StickerFragment to its inflated layout. bind looks up four required views by id and
 * stores them in the target's fields. It sends grid item clicks to onStickerItemClick and preview
 * clicks to onStickerSelect; unbind clears the fields again.
 */
package com.bradeno.android.fragment.talkpage;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradeno.android.R;

public class StickerFragment$$ViewBinder<T extends StickerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each description string names the field and method that need this view, for the error raised
    // when the layout lacks the id.
    view = finder.findRequiredView(source, R.id.sticker_grid, "field 'stickerGrid' and method 'onStickerItemClick'");
    target.stickerGrid = finder.castView(view, R.id.sticker_grid, "field 'stickerGrid'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
          // The row id p3 is dropped; the target only needs the adapter, the cell and the
          // position.
          target.onStickerItemClick(p0, p1, p2);
        }
      });
    view = finder.findRequiredView(source, R.id.stickerset_bar, "field 'stickerSetBar'");
    target.stickerSetBar = finder.castView(view, R.id.stickerset_bar, "field 'stickerSetBar'");
    view = finder.findRequiredView(source, R.id.sticker_preview_wrapper, "field 'stickerPreviewWrapper'");
    target.stickerPreviewWrapper = view;
    view = finder.findRequiredView(source, R.id.sticker_preview, "field 'stickerPreview' and method 'onStickerSelect'");
    target.stickerPreview = finder.castView(view, R.id.sticker_preview, "field 'stickerPreview'");
    // DebouncingOnClickListener drops repeat clicks that come in quick succession, so a double tap
    // on the preview selects once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onStickerSelect(p0);
        }
      });
  }

  /**
   * Only the fields are cleared; the listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.stickerGrid = null;
    target.stickerSetBar = null;
    target.stickerPreviewWrapper = null;
    target.stickerPreview = null;
  }
}
