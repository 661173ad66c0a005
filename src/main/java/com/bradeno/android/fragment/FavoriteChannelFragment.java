/*
 * Lists the channels saved as favorites in a local database and lets the user open or remove them.
 * Loading is synchronous: loadFavorites reads every stored favorite, hands the list to the adapter
 * and sets the empty text. It runs on creation, on resume and on pull-to-refresh. A tap copies the
 * favorite into the channel store, along with any saved password, and opens the talk page for it.
 * A long press asks for confirmation, then deletes the favorite and reloads.
 */
package com.bradeno.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.bradeno.android.R;
import com.bradeno.android.adapter.mainpage.FavoriteChannelAdapter;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.db.ChannelOrmDao;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.page.TalkPage;
import com.valravio.core.fragment.RefreshListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 最愛頻道列表
 */
public class FavoriteChannelFragment extends RefreshListFragment implements
        AdapterView.OnItemLongClickListener {

    private FavoriteChannelAdapter favoriteAdapter;

    /**
     * Local favorites table; every list shown is read from it, and deletions go to it.
     */
    private ChannelOrmDao favoriteStore;

    /**
     * Separate channel store that a tap writes into before the talk page opens.
     */
    private ChannelDbManager channelStore;

    /**
     * List last read from favoriteStore, shared with the adapter after each load.
     */
    private List<ChannelItem> channels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        favoriteAdapter = new FavoriteChannelAdapter(getActivity());
        favoriteStore = new ChannelOrmDao(getActivity());
        channelStore = new ChannelDbManager(getActivity());
        channels = new ArrayList<>();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        v.setBackgroundResource(R.drawable.default_bg);

        setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadFavorites();
            }
        });
        // Routes long presses to onItemLongClick here; without this only short taps would be
        // handled.
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is looked up at press time and captured as final so the dialog callback can
        // delete it later.
        final ChannelItem item = favoriteAdapter.getChannel(position);
        new MaterialDialog.Builder(getActivity()).title(R.string.favorite_remove)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                       @Override
                       public void onPositive(MaterialDialog dialog) {
                           super.onPositive(dialog);
                           // Deletes by id, then reloads from the store so the list matches what
                           // remains.
                           favoriteStore.deleteChannel(item.id);
                           favoriteAdapter.notifyDataSetChanged();
                           loadFavorites();
                           if (refreshLayout.isRefreshing()) {
                               setRefreshing(false);
                           }
                       }

                       @Override
                       public void onNegative(MaterialDialog dialog) {
                           super.onNegative(dialog);
                           dialog.dismiss();
                       }
                   }
                )
                .show();
        // Returning true consumes the long press, so no item click fires for the same touch.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on resume picks up changes made to the store while this fragment was paused.
        loadFavorites();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        ChannelItem item = favoriteAdapter.getChannel(position);

        JsonObject data = new JsonObject();
        data.addProperty("id", item.id);
        // The record is built from the favorite's own fields as a group channel.
        data.addProperty("type", ChannelItem.CHANNEL_TYPE_GROUP);
        data.addProperty("image_id", item.imageId);
        data.addProperty("name", item.name);
        data.addProperty("description", item.description);

        // A password already saved for this channel in the channel store is copied into the new
        // record; with no entry, the record has no password property.
        ChannelItem channelItem = channelStore.getChannel(item.id);
        if (channelItem != null) {
            data.addProperty("password", channelItem.password);
        }

        channelStore.insertChannel(data);

        Intent intent = new Intent(getActivity(), TalkPage.class);
        // The store write above happens first, so the record for this id exists when TalkPage
        // opens.
        intent.putExtra("channel_id", item.id);
        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Along with onResume, this means a first show reads the store twice.
        loadFavorites();
    }

    /**
     * 讀取最愛清單
     */
    public final void loadFavorites() {
        setRefreshing(true);
        setEmptyText(null);

        channels = favoriteStore.getAllChannels();

        // The adapter is attached on the first load only; later loads just swap its list.
        if (getListAdapter() == null) {
            setListAdapter(favoriteAdapter);
        }
        favoriteAdapter.channels = channels;
        favoriteAdapter.notifyDataSetChanged();

        // An empty store shows the not-found text instead of a blank list.
        if (channels.isEmpty()) {
            setEmptyText(getString(R.string.favorite_channel_not_found));
        }

        setRefreshing(false);
    }

}
