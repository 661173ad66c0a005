/*
 * Lists all sticker sets in a ListFragment placed as the activity's content, and opens
 * StickerSetDetailPage for a tapped set by passing its id as "stickerset_id". The fragment fetches
 * the sets on each resume and gives the result to a fresh StickerSetAdapter. On error it finishes
 * the hosting activity, with a toast only for codes 1 and 500. The activity itself adds Up
 * navigation.
 */
package com.bradeno.android.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.bradeno.android.adapter.StickerSetAdapter;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.api.ApiErrorHandler;
import com.bradeno.android.item.StickerSet;

import java.util.List;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

public class StickerSetListPage extends BasePage {
    public static String pageTag = "StickerSetListPage";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void setupContent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = pageTag;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment goes straight into android.R.id.content on each create, so no layout file
        // is inflated.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new StickerSetListFragment()).commit();
    }

    public static final class StickerSetListFragment extends ListFragment {
        /**
         * Holds the fetch from the latest resume; onPause unsubscribes it.
         */
        Subscription subscription;

        @Override
        public final void onResume() {
            super.onResume();
            // The list is fetched again on every resume, and each result gets a new adapter.
            // onPause calls unsubscribe() on the subscription.
            this.subscription = AppObservable.bindFragment(this, ApiClient.createService(StickerSet.RestAPI.class).getStickerSets())
                    .subscribe(new Action1() {
                        @Override
                        public final void call(Object object) {
                            List<StickerSet> stickerSets = (List) object;
                            // adapter.sets is filled and notified before the adapter is attached
                            // to the list.
                            StickerSetAdapter adapter = new StickerSetAdapter(StickerSetListFragment.this.getActivity());
                            adapter.sets = stickerSets;
                            adapter.notifyDataSetChanged();
                            StickerSetListFragment.this.setListAdapter(adapter);
                        }
                    }, new ApiErrorHandler() {
                        @Override
                        public final void call(Throwable o) {
                            int code = statusCodeOf(o);
                            if (code == 1 || code == 500) {
                                int messageId = errorMessageIds.get(code);
                                Toast.makeText(StickerSetListFragment.this.getActivity(), messageId, Toast.LENGTH_LONG).show();
                            }
                            // Any error ends the hosting activity, not just the fragment.
                            StickerSetListFragment.this.getActivity().finish();
                        }
                    });
        }

        @Override
        public final void onPause() {
            super.onPause();
            if (this.subscription != null) {
                this.subscription.unsubscribe();
            }
        }

        @Override
        public final void onListItemClick(ListView listView, View view, int position, long id) {
            // The item comes from the list view's adapter, so it is the StickerSet at that
            // position in the last fetched list.
            StickerSet set = (StickerSet) listView.getItemAtPosition(position);
            Intent intent = new Intent(this.getActivity(), StickerSetDetailPage.class);
            intent.putExtra("stickerset_id", set.id);
            startActivity(intent);
        }
    }
}
