/*
 * ButterKnife binder for StickerSetDetailPage. bind looks up each required view by id in source,
 * casts it to the field's type and stores it on the target, and sends the download button's clicks
 * to onDownloadStickerClick; unbind nulls the same six fields. The text passed with each lookup
 * names the field, and for the button the method, to describe it if the view is missing or of the
 * wrong type.
 */
package com.bradeno.android.page;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradeno.android.R;

public class StickerSetDetailPage$$ViewBinder<T extends StickerSetDetailPage> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.stickerName = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.stickerdetail_name, "field \'stickerName\'"), R.id.stickerdetail_name, "field \'stickerName\'");
        target.stickerPublisher = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.stickerdetail_publisher, "field \'stickerPublisher\'"), R.id.stickerdetail_publisher, "field \'stickerPublisher\'");
        target.stickerThumbnail = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.stickerdetail_thumbnail, "field \'stickerThumbnail\'"), R.id.stickerdetail_thumbnail, "field \'stickerThumbnail\'");
        target.stickerPreview = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.sticketdetail_preview, "field \'stickerPreview\'"), R.id.sticketdetail_preview, "field \'stickerPreview\'");
        // The button view is kept in a local because it serves both the field and the click
        // binding.
        View view = (View) finder.findRequiredView(source, R.id.stickerdetail_downlaod_btn, "field \'stickerDownloadButton\' and method \'onDownloadStickerClick\'");
        target.stickerDownloadButton = (TextView) finder.castView(view, R.id.stickerdetail_downlaod_btn, "field \'stickerDownloadButton\'");
        // ButterKnife's debouncing listener ignores repeat clicks that arrive in quick succession,
        // so a fast double tap calls onDownloadStickerClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onDownloadStickerClick();
            }
        });
        target.progressbar = (ProgressBar) finder.castView((View) finder.findRequiredView(source, R.id.progressBar1, "field \'progressbar\'"), R.id.progressBar1, "field \'progressbar\'");
    }

    @Override
    public void unbind(T target) {
        target.stickerName = null;
        target.stickerPublisher = null;
        target.stickerThumbnail = null;
        target.stickerPreview = null;
        target.stickerDownloadButton = null;
        target.progressbar = null;
    }
}
