/*
 * Shows the member's blocked users in a swipe-to-refresh list and lets one be unblocked from a
 * long-press menu. loadBlockedUsers fetches the list from the REST service and hands it to the
 * adapter. It runs once the activity is created, on every pull-to-refresh and after each
 * successful unblock. Each call's subscription is bound to the fragment and stored in one shared
 * field, which onPause unsubscribes.
 */
package com.bradeno.android.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import com.bradeno.android.R;
import com.bradeno.android.adapter.BlockedUserAdapter;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.api.ApiErrorHandler;
import com.bradeno.android.item.BlockedUser;
import com.valravio.core.fragment.RefreshListFragment;
import com.valravio.library.util.ListAdapterHelper;

import java.util.List;

public final class BlockedUserListFragment extends RefreshListFragment {
    protected final String listTag = "BlockedUserListFragment";

    /**
     * Overwritten by each load or unblock, so it holds only the most recent call.
     */
    private Subscription subscription;
    private BlockedUser.RestAPI blockedUserApi;
    private BlockedUserAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BlockedUserAdapter(getActivity());
        // The service must exist before onActivityCreated triggers the first load.
        blockedUserApi = ApiClient.createService(BlockedUser.RestAPI.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundResource(R.drawable.default_bg);
        setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBlockedUsers();
            }
        });
        setListAdapter(adapter);

        // Registering the list view makes a long press on a row open the menu inflated in
        // onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadBlockedUsers();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_blocked_list, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        // The adapter position in info picks the row whose user is unblocked.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_delete: {
                final BlockedUser user = adapter.getUser(info.position);

                Observable apiCall = blockedUserApi.unblockUser(user.id);
                // Only the latest subscription is kept, and onPause acts on that one alone. After
                // an unblock succeeds, the whole list is fetched again rather than edited locally.
                // After a failure the user stays blocked and listed.
                subscription = AppObservable.bindFragment(this, apiCall).subscribe(new Action1() {
                    @Override
                    public void call(Object response) {
                        loadBlockedUsers();
                    }
                }, new ApiErrorHandler() {
                    @Override
                    public void call(Throwable error) {
                    }
                });
                result = true;
                break;
            }
            default:
                // Items from other menus go to the superclass, and its return value is passed on.
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null only if no call has been subscribed yet.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    protected final void loadBlockedUsers() {
        // The spinner stays on until one of the two callbacks below turns it off.
        setRefreshing(true);
        // Clearing the text first keeps an earlier "no blocked users" message from showing while
        // loading.
        setEmptyText(null);

        Observable apiCall = blockedUserApi.getBlockedUsers();
        subscription = AppObservable.bindFragment(this, apiCall)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object result) {
                        // The service result arrives untyped and is cast to a List of users.
                        List users = (List) result;
                        adapter.setUsers(users);
                        // With zero users the empty-list text is set; otherwise it stays cleared
                        // from the start of the load.
                        if (users.size() == 0) {
                            String message = ListAdapterHelper.getString(R.string.no_blocked_users);
                            setEmptyText(message);
                        }
                        setRefreshing(false);
                    }
                }, new ApiErrorHandler() {
                    @Override
                    public void call(Throwable message) {
                        // A failed load keeps whatever users the adapter already held and leaves
                        // the empty text cleared.
                        setRefreshing(false);
                    }
                });
    }
}
