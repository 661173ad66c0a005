/*
 * Shows the channels of one group type in a list and opens a TalkPage carrying the tapped
 * channel's id. onCreate reads the type from the arguments and fills the adapter before any view
 * exists. onViewCreated then attaches that adapter to the list. loadChannels is public so a host
 * can refill the list later, as RecentFragment does on a reload broadcast.
 */
package com.bradeno.android.fragment.mainpage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import refresh.Refresher;

import com.bradeno.android.adapter.mainpage.ChannelAdapter;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.page.TalkPage;
import com.valravio.core.fragment.RefreshListFragment;

public class ChannelListFragment extends RefreshListFragment {
    private ChannelAdapter adapter;
    private int groupType;

    private Refresher pollTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ChannelAdapter(getActivity());

        Bundle args = getArguments();
        if (args != null) {
            boolean withOverflowMenu = args.getBoolean("with_overflow_menu", false);
            // A bundle without the key gives -1; with no bundle at all the field keeps its default
            // of 0.
            groupType = args.getInt("group_type", -1);
            setHasOptionsMenu(withOverflowMenu);
        }

        loadChannels();
    }

    /**
     * The list is replaced while the adapter's semaphore is held, so code taking the same
     * semaphore never sees it half swapped; notifyDataSetChanged runs only after release.
     */
    public final void loadChannels() {
        // swap the adapter's channel list under its lock
        try {
            adapter.semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        adapter.channels.clear();
        adapter.channels = adapter.channelStore.getChannelsByType(groupType);
        adapter.semaphore.release();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pollTask != null) {
            pollTask.stop();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The soft keyboard is hidden before the talk page opens.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        // The row object is read back from the list view and must be a ChannelItem; its id travels
        // as the channel_id extra.
        ChannelItem channel = (ChannelItem) getListView().getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), TalkPage.class);
        intent.putExtra("channel_id", channel.id);
        getActivity().startActivity(intent);
    }

}
