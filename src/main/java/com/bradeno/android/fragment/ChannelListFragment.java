/*
 * Shows a list of groups fetched from the server: either the user's own groups, or a browsable
 * list sorted by a chosen order and optionally filtered by a search keyword. onCreate sets the
 * default sort and search state, onViewCreated attaches the adapter and pull-to-refresh, and
 * onActivityCreated triggers the first load. Later reloads also go through loadGroups. The sort
 * menu, the search view and the refresh gesture each update sortOrder or searchText first and then
 * call it. A successful response replaces the adapter's list, and the refresh spinner stops
 * whether the request succeeds or fails.
 */
package com.bradeno.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import com.bradeno.android.R;
import com.bradeno.android.adapter.mainpage.GroupAdapter;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.item.Group;
import com.valravio.core.fragment.RefreshListFragment;
import com.valravio.library.util.ListAdapterHelper;

import java.util.HashMap;
import java.util.List;

/**
 * 群組列表 Fragment
 */
public class ChannelListFragment extends RefreshListFragment {

    /**
     * Holds the value returned for the most recent loadGroups call. Each load cancels the one before
     * it, so onPause cancels the only one that can still be running.
     */
    private Subscription groupSubscription;

    /**
     * Created once in onCreate and reused; each successful load swaps in a new list rather than
     * appending to the old one.
     */
    private GroupAdapter groupAdapter;

    /**
     * Trimmed keyword last used for a load; while it is empty, no q entry is added to the request.
     */
    private String searchText;

    /**
     * Sent as the sort entry of the request; this class only sets it to hit, recommended, nearby
     * or new, and it starts as hit.
     */
    private String sortOrder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupAdapter = new GroupAdapter(getActivity());
        searchText = "";
        sortOrder = "hit";

        Bundle args = getArguments();
        if (args != null) {
            // The options menu, and with it the search view and sort choices, appears only when
            // the caller passes with_overflow_menu as true; without arguments there is no menu.
            setHasOptionsMenu(args.getBoolean("with_overflow_menu", false));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main_group, menu);

        // Relies on the search item's action view being a support SearchView; any other view type
        // fails this cast.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Fires on every keystroke, but applySearch drops short and unchanged keywords, so
                // most keystrokes send no request.
                applySearch(newText);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Closing with a keyword active goes back to the unfiltered list; returning false
                // lets the SearchView run its default close behaviour.
                if (!searchText.isEmpty()) {
                    applySearch("");
                }

                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort choice stores its order and reloads with the current keyword kept; any other
        // item only falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_group_hit:
                sortOrder = "hit";
                loadGroups();
                break;
            case R.id.action_group_recommended:
                sortOrder = "recommended";
                loadGroups();
                break;
            case R.id.action_group_nearby:
                sortOrder = "nearby";
                loadGroups();
                break;
            case R.id.action_group_new:
                sortOrder = "new";
                loadGroups();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        v.setBackgroundResource(R.drawable.default_bg);

        // Pull-to-refresh reloads with the current sort and keyword unchanged.
        setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadGroups();
            }
        });

        setListAdapter(groupAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load happens here, after onViewCreated has attached the adapter.
        loadGroups();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling drops the pending result, so the adapter keeps the list it already had.
        if (groupSubscription != null) {
            groupSubscription.unsubscribe();
        }
    }

    /**
     * A keyword is accepted only if, after trimming, it is empty or at least 3 characters long and
     * differs from the current one. Example: typing a, ab, abc sends one request, at abc. Clearing
     * back to empty sends another to restore the full list, and submitting abc again sends none.
     */
    public final void applySearch(String keyword) {
        keyword = keyword.trim();
        if ((keyword.length() >= 3 || keyword.length() == 0) && !keyword.equals(searchText)) {
            searchText = keyword;

            loadGroups();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard, which may still be open from the search view, before the profile
        // dialog appears.
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

        Group group = (Group) getListView().getItemAtPosition(position);
        // Assertions are normally off on Android, so this only documents the expectation; a null
        // item would surface at group.id.
        assert group != null;

        GroupProfileDialog.showProfile(getActivity(), group.id, true).show();
    }

    /**
     * 讀取群組列表
     */
    protected final void loadGroups() {
        // Shows the spinner and clears any empty-state text first, so an old no-results message is
        // not shown while loading.
        setRefreshing(true);
        setEmptyText(null);

        Group.RestAPI service = ApiClient.createService(Group.RestAPI.class);

        // With is_my_groups set, the user's own groups are fetched and sortOrder and searchText
        // are not sent; otherwise both go into the query map.
        boolean isMyGroups = getArguments() != null && getArguments().getBoolean("is_my_groups", false);
        Observable<List<Group>> browse = isMyGroups ? service.getMyGroups() : service.getGroups(
                new HashMap<String, String>() {

                    {
                        // Example: sort new with keyword cafe gives the map {sort: new, q: cafe};
                        // with an empty keyword only sort is present.
                        put("sort", sortOrder);
                        if (searchText.length() > 0) {
                            put("q", searchText);
                        }
                    }

                });

        // An earlier load still running would otherwise answer last and replace the newer list.
        if (groupSubscription != null) {
            groupSubscription.unsubscribe();
        }
        // bindFragment delivers results on the main thread and drops them once this fragment is no
        // longer added.
        groupSubscription = AppObservable.bindFragment(this, browse)
                .subscribe(new Action1<List<Group>>() {

                    @Override
                    public void call(List<Group> groups) {
                        // The list is replaced, not merged, so the view shows only the latest
                        // response.
                        groupAdapter.groups = groups;
                        groupAdapter.notifyDataSetChanged();

                        // An empty response shows the no-results text; the earlier
                        // setEmptyText(null) keeps it from lingering when results do arrive.
                        if (groups.size() == 0) {
                            setEmptyText(ListAdapterHelper.getString(R.string.empty_result));
                        }

                        setRefreshing(false);
                    }

                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable throwable) {
                        // On failure the previous list stays in place and no message is shown;
                        // only the spinner stops.
                        setRefreshing(false);
                    }

                });
    }

}
