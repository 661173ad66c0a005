/*
 * Shows one sticker set, named by the "stickerset_id" extra, and lets the user install it. Each
 * onResume fetches the set through the REST client bound to this activity. Success stores the set
 * and fills the views through showSticker, while any error finishes the page with a toast only for
 * codes 1 and 500. The download button shows a cancelable progress dialog and runs
 * StickerUnzipTask on the stored set. Success toasts and finishes, failure toasts and keeps the
 * page, and cancelling the dialog finishes it.
 */
package com.bradeno.android.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.bradeno.android.R;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.api.ApiErrorHandler;
import com.bradeno.android.item.StickerSet;
import com.valravio.library.dialog.ProgressDialogFragment;
import com.valravio.library.util.ListAdapterHelper;

import java.io.File;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

public class StickerSetDetailPage extends BasePage {
    public String pageTag = "StickerSetDetailPage";
    @Bind(R.id.stickerdetail_name)
    protected TextView stickerName;
    @Bind(R.id.stickerdetail_publisher)
    protected TextView stickerPublisher;
    @Bind(R.id.stickerdetail_thumbnail)
    protected ImageView stickerThumbnail;
    @Bind(R.id.sticketdetail_preview)
    protected ImageView stickerPreview;
    @Bind(R.id.stickerdetail_downlaod_btn)
    protected TextView stickerDownloadButton;
    @Bind(R.id.progressBar1)
    protected ProgressBar progressbar;
    /**
     * One dialog instance is reused for every download tap; its arguments and cancel listener are
     * set again each time.
     */
    protected ProgressDialogFragment progressDialog = new ProgressDialogFragment();
    private String stickerSetId;
    /**
     * Set only by the fetch in onResume, so it is null until that succeeds; it is the set a
     * download tap unzips.
     */
    private StickerSet stickerSet;
    /**
     * onPause calls unsubscribe() on this and onResume assigns a new one, so the set is requested again on
     * every resume.
     */
    private Subscription subscription;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick({R.id.stickerdetail_downlaod_btn})
    protected void onDownloadStickerClick() {
        Bundle arguments = new Bundle();
        arguments.putString("title", "");
        arguments.putString("message", ListAdapterHelper.getString(R.string.loading));
        this.progressDialog.setArguments(arguments);
        this.progressDialog.setCancelable(true);
        // Cancelling the dialog closes the whole page rather than returning to the detail view.
        this.progressDialog.onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                StickerSetDetailPage.this.finish();
            }
        };
        this.progressDialog.show(getSupportFragmentManager(), "progress_dialog");
        // Runs with the set stored by the last successful fetch.
        new StickerUnzipTask().execute(new StickerSet[]{this.stickerSet});
    }


    @Override
    protected final void setupContent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = pageTag;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.page_stickerdetail);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        // Read once at create and used by the fetch on every resume.
        this.stickerSetId = intent.getStringExtra("stickerset_id");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.subscription != null) {
            this.subscription.unsubscribe();
        }
    }

    protected final void showSticker(StickerSet set) {
        // The set is given this page as its context before any of its methods are called.
        set.context = this;
        this.stickerName.setText(set.name);
        this.stickerPublisher.setText(set.publisher);
        // A set that is already loaded gets a disabled "downloaded" button; otherwise the button
        // keeps its layout text and state.
        if (set.isLoaded()) {
            this.stickerDownloadButton.setText(R.string.sticker_downloaded);
            this.stickerDownloadButton.setEnabled(false);
        }
        this.stickerDownloadButton.setVisibility(View.VISIBLE);
        this.stickerName.setVisibility(View.VISIBLE);
        this.stickerPublisher.setVisibility(View.VISIBLE);
        String urlThumbnail = set.getThumbnailUrl();
        // The thumbnail is made visible only from onSuccess(). onError() does nothing, so the view
        // keeps its earlier visibility.
        Picasso.with(this.getApplicationContext()).load(urlThumbnail).into(this.stickerThumbnail, new Callback() {
            @Override
            public final void onSuccess() {
                StickerSetDetailPage.this.stickerThumbnail.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onError() {
            }
        });
        String urlPreview = set.getPreviewImageUrl();
        // The progress bar hides only when the preview loads; on error it stays as it was.
        Picasso.with(this.getApplicationContext()).load(urlPreview).into(this.stickerPreview, new Callback() {
            @Override
            public final void onSuccess() {
                StickerSetDetailPage.this.progressbar.setVisibility(View.GONE);
                StickerSetDetailPage.this.stickerPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onError() {

            }
        });
    }

    private final class StickerUnzipTask extends AsyncTask {
        private StickerUnzipTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            StickerSet[] stickerSets = (StickerSet[]) params;
            File zipFile = stickerSets[0].getZipFile();
            if (zipFile == null) {
                return Boolean.valueOf(false);
            } else {
                // A failed extraction, or a cancel during unZip, is reported as failure.
                return Boolean.valueOf(stickerSets[0].unZip(zipFile) && !isCancelled());
            }
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // The dialog is dismissed before the toast in both outcomes.
            StickerSetDetailPage.this.progressDialog.dismiss();
            if (!result) {
                // On failure the page stays open, so download can be tapped again.
                Toast.makeText(StickerSetDetailPage.this, R.string.error_loadsticker_tryagain, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(StickerSetDetailPage.this, R.string.loadsticker_success, Toast.LENGTH_LONG).show();
                StickerSetDetailPage.this.finish();
            }
        }
    }

    @Override
    protected void onResume() {
        currentPage = pageTag;
        super.onResume();
        // bindActivity delivers the result or error to this activity on the main thread, so
        // showSticker can touch views directly.
        subscription = AppObservable.bindActivity(this, ApiClient.createService(StickerSet.RestAPI.class)
                .getStickerSet(stickerSetId))
                .subscribe(new Action1() {
                    @Override
                    public final void call(Object object) {
                        StickerSet stickerSet = (StickerSet) object;
                        StickerSetDetailPage.this.stickerSet = stickerSet;
                        showSticker(stickerSet);
                    }
                }, new ApiErrorHandler() {
                    @Override
                    public final void call(Throwable o) {
                        // statusCodeOf and errorMessageIds come from ApiErrorHandler; only codes 1
                        // and 500 get a toast, and every other code finishes the page silently.
                        int code = statusCodeOf(o);
                        if (code == 1 || code == 500) {
                            int messageId = errorMessageIds.get(code);
                            Toast.makeText(StickerSetDetailPage.this, messageId, Toast.LENGTH_LONG).show();
                        }
                        StickerSetDetailPage.this.finish();
                    }
                });
    }
}
