/*
 * Hosts a channel list fragment flagged to list the user's own groups, and lets either a local
 * broadcast or the back key pop fragments pushed on top of it. onCreate commits the list, stores
 * the fragment manager through setupContent and builds the hide receiver, which onResume and
 * onPause register and unregister. popFragmentIfAny is the shared step behind both the receiver
 * and onBackPressed.
 */
package com.bradeno.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.bradeno.android.R;
import com.bradeno.android.fragment.ChannelListFragment;
import com.valravio.library.IntentFilterBuilder;

public class MyChannelsPage extends BasePage {

    protected static String TAG = "MyChannelsPage";

    protected BroadcastReceiver hideFragmentReceiver;
    protected IntentFilter hideFragmentFilter;

    protected FragmentManager fragmentManager;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void setupContent() {
        fragmentManager = getSupportFragmentManager();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_my_channels);

        Bundle bundle = new Bundle();
        // The flag is stored as a Serializable Boolean under is_my_groups for the fragment to read
        // from its arguments.
        bundle.putSerializable("is_my_groups", true);
        ChannelListFragment fragment = new ChannelListFragment();
        fragment.setArguments(bundle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // replace is committed without addToBackStack, so the list itself is never on the back
        // stack and popFragmentIfAny cannot remove it.
        getSupportFragmentManager().beginTransaction().replace(R.id.my_channels_container, fragment).commit();

        // fragmentManager stays null until this call, so popFragmentIfAny must not run before it.
        setupContent();

        hideFragmentFilter = new IntentFilterBuilder()
                .addAction("wt.PAGE_HIDE_FRAGMENT")
                .filter;

        hideFragmentReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if ("wt.PAGE_HIDE_FRAGMENT".equals(intent.getAction())) {
                    popFragmentIfAny();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        currentPage = TAG;
        super.onResume();
        localBroadcastManager.registerReceiver(hideFragmentReceiver, hideFragmentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(hideFragmentReceiver);
    }

    protected final boolean popFragmentIfAny() {
        // popBackStack is asynchronous, so true means a pop was queued; the fragment is removed
        // later on the main thread.
        boolean popped = fragmentManager.getBackStackEntryCount() > 0;
        if (popped) {
            fragmentManager.popBackStack();
        }

        return popped;
    }

    @Override
    public void onBackPressed() {
        // With nothing stacked, back falls through to the default behaviour, which finishes the
        // page.
        if (!popFragmentIfAny()) {
            super.onBackPressed();
        }
    }
}
