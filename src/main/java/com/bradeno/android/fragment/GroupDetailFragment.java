/*
 * Shows a list of users from the server. With a group_id argument it lists the online users of
 * that group; otherwise it lists all users, filtered by gender and an optional search keyword.
 * onViewCreated reads the group id and attaches the adapter, and onActivityCreated runs the first
 * load. After that, the gender menu, search view and pull-to-refresh each adjust state and call
 * loadUsers again. Each load cancels the previous request and replaces the adapter's list on
 * success, while a failure only stops the spinner. Tapping a user hides the keyboard and opens
 * that user's profile.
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
import com.bradeno.android.StatisticCount;
import com.bradeno.android.adapter.UserAdapter;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.item.Group;
import com.bradeno.android.item.User;
import com.valravio.core.fragment.RefreshListFragment;
import com.valravio.library.util.ListAdapterHelper;

import java.util.HashMap;
import java.util.List;

/**
 * 使用者列表 Fragment
 */
public class GroupDetailFragment extends RefreshListFragment {

    /**
     * Holds the value returned for the most recent loadUsers call. Each load cancels the one before
     * it, so onPause cancels the only one that can still be running.
     */
    private Subscription userSubscription;

    private UserAdapter userAdapter;

    /**
     * Null selects the filtered list of all users; a non-null id selects that group's online
     * users.
     */
    private String groupId;

    /**
     * Trimmed keyword sent as q in the all-users request; empty means no q entry.
     */
    private String searchText;

    /**
     * Sent as the gender entry of the all-users request; set to all, male or female, starting as
     * all.
     */
    private String genderFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userAdapter = new UserAdapter(getActivity());
        searchText = "";
        genderFilter = "all";

        Bundle args = getArguments();
        if (args != null) {
            // The menu with search and gender choices appears only when with_overflow_menu is
            // true; without arguments there is none.
            setHasOptionsMenu(args.getBoolean("with_overflow_menu", false));
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        v.setBackgroundResource(R.drawable.default_bg);

        // Read here, which still comes before onActivityCreated, so the first loadUsers call
        // already knows which request to make.
        groupId = getArguments() == null ? null : getArguments().getString("group_id");

        setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadUsers();
            }
        });

        setListAdapter(userAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadUsers();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

        // Only the clicked row's user id is passed on to the profile dialog.
        User user = (User) getListView().getItemAtPosition(position);

        UserProfileDialog.create(getActivity(), user.id).show();
    }

    /**
     * Uses the same length rule as the group list: empty, or at least 3 characters after trimming.
     * With a group id, the unchanged-keyword check is skipped, so submitting the same keyword
     * again reloads. The group request does not use searchText, so such a reload fetches the same
     * online users.
     */
    public final void applySearch(String keyword) {
        keyword = keyword.trim();
        if ((keyword.length() >= 3 || keyword.length() == 0) && (groupId != null ||
                !keyword.equals(searchText))) {
            searchText = keyword;

            loadUsers();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main_friend, menu);

        // Relies on the search item's action view being a support SearchView; any other type fails
        // this cast.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applySearch(newText);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Closing with a keyword active resets to no keyword; returning false keeps the
                // SearchView's default close behaviour.
                if (!searchText.isEmpty()) {
                    applySearch("");
                }

                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each gender choice records a statistic named after the filter, for example
        // itemSelectOption_gender_male, and then reloads. In group mode the filter is stored but
        // not sent.
        switch (item.getItemId()) {
            case R.id.action_gender_all:
                genderFilter = "all";
                StatisticCount.countView("itemSelectOption_gender_" + genderFilter);
                loadUsers();
                break;
            case R.id.action_gender_male_only:
                genderFilter = "male";
                StatisticCount.countView("itemSelectOption_gender_" + genderFilter);
                loadUsers();
                break;
            case R.id.action_gender_female_only:
                genderFilter = "female";
                StatisticCount.countView("itemSelectOption_gender_" + genderFilter);
                loadUsers();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling drops the pending result, so the adapter keeps its current list.
        if (userSubscription != null) {
            userSubscription.unsubscribe();
        }
    }

    /**
     * 讀取使用者列表
     */
    protected final void loadUsers() {
        // Shows the spinner and clears old empty-state text before the request starts.
        setRefreshing(true);
        setEmptyText(null);

        Observable<List<User>> browse;
        // Group mode sends only the group id; gender and keyword are used only in the all-users
        // request.
        if (groupId != null) {
            browse = ApiClient.createService(Group.RestAPI.class).getOnlineUsers(groupId);
        } else {
            User.RestAPI service = ApiClient.createService(User.RestAPI.class);
            browse = service.getUsers(new HashMap<String, String>() {

                {
                    // Example: the female filter with keyword ann gives {gender: female, q: ann};
                    // an empty keyword leaves out q.
                    put("gender", genderFilter);

                    if (searchText.length() > 0) {
                        put("q", searchText);
                    }
                }
            });
        }

        // An earlier load still running would otherwise answer last and replace the newer list.
        if (userSubscription != null) {
            userSubscription.unsubscribe();
        }
        // bindFragment delivers results on the main thread and drops them once this fragment is no
        // longer added.
        userSubscription = AppObservable.bindFragment(this, browse)
                .subscribe(new Action1<List<User>>() {

            @Override
            public void call(List<User> users) {
                // The list is replaced, not merged, so only the latest response is shown.
                userAdapter.users = users;
                userAdapter.notifyDataSetChanged();

                // An empty response shows the no-results text in place of the list.
                if (users.size() == 0) {
                    setEmptyText(ListAdapterHelper.getString(R.string.empty_result));

                }
                setRefreshing(false);
            }

        }, new Action1<Throwable>() {

            @Override
            public void call(Throwable throwable) {
                // On failure the previous list stays and no message is shown; only the spinner
                // stops.
                setRefreshing(false);
            }

        });
    }

}
